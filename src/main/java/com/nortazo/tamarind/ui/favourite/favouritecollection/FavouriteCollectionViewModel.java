/*
 * Exposes one LiveData string, set to a fixed text in the constructor, which the favourite
 * collection screen can observe through getText.
 */
package com.nortazo.tamarind.ui.favourite.favouritecollection;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FavouriteCollectionViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public FavouriteCollectionViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
