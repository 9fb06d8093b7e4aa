/*
 * Holds one LiveData string set to a fixed value at construction and exposes it read-only through
 * getText.
 */
package com.nortazo.tamarind.ui.favourite.mycollection;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MyCollectionViewModel extends ViewModel {

    /**
     * Mutable only inside this class; callers get it as plain LiveData.
     */
    private MutableLiveData<String> mText;

    public MyCollectionViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
