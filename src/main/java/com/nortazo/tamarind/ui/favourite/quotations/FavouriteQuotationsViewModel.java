/*
 * Holds a LiveData string set to fixed text in the constructor and exposes it read-only through
 * getText for observers.
 */
package com.nortazo.tamarind.ui.favourite.quotations;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FavouriteQuotationsViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public FavouriteQuotationsViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
