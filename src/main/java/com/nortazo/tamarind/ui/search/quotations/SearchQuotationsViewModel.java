/*
 * Holds one LiveData string set to a fixed value in the constructor and exposed read-only through
 * getText; the fragment obtains this model but reads nothing from it.
 */
package com.nortazo.tamarind.ui.search.quotations;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SearchQuotationsViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SearchQuotationsViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
