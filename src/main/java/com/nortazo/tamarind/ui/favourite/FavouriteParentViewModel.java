/*
 * Holds one LiveData string, set once in the constructor and exposed read-only through getText,
 * for the favourites parent fragment.
 */
package com.nortazo.tamarind.ui.favourite;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FavouriteParentViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public FavouriteParentViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
