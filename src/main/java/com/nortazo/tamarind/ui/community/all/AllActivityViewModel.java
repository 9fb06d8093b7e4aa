/*
 * Lifecycle ViewModel holding one LiveData string, set to a fixed text on construction and exposed
 * read-only through getText.
 */
package com.nortazo.tamarind.ui.community.all;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class AllActivityViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public AllActivityViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
