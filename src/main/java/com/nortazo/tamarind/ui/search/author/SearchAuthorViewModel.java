/*
 * ViewModel holding one text value, seeded with a fixed message at construction; getText exposes
 * it as read-only LiveData, so observers can watch it but cannot set it.
 */
package com.nortazo.tamarind.ui.search.author;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SearchAuthorViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SearchAuthorViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
