/*
 * Holds one LiveData string, set to a fixed message when constructed and exposed read-only through
 * getText.
 */
package com.nortazo.tamarind.ui.favourite.favouritedownloaded;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FavouriteDownloadedViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public FavouriteDownloadedViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
