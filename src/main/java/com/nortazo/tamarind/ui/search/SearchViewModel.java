/*
 * ViewModel holding one text value, seeded with a fixed message at construction; getText exposes
 * it as read-only LiveData, so observers can watch it but cannot set it.
 */
package com.nortazo.tamarind.ui.search;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SearchViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SearchViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is notifications fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
