/*
 * Holds one LiveData string, set once to fixed text in the constructor and exposed read-only
 * through getText.
 */
package com.nortazo.tamarind.ui.search.collection;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SearchCollectionViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SearchCollectionViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
