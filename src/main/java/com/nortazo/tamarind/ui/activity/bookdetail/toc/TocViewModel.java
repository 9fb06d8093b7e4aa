/*
 * Holds a LiveData string set to fixed text at construction and exposes it read-only through
 * getText.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.toc;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class TocViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public TocViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
