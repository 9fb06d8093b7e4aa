/*
 * Holds one text value, set to a fixed string when constructed, and exposes it read-only to
 * observers through getText.
 */
package com.nortazo.tamarind.ui.activity.chart.year;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class YearViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public YearViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
