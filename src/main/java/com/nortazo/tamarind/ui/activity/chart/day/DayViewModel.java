/*
 * Holds a MutableLiveData<String> set to a fixed text at construction, and getText exposes it
 * read-only as LiveData.
 */
package com.nortazo.tamarind.ui.activity.chart.day;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DayViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public DayViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
