/*
 * Holds one LiveData string, set to fixed text in the constructor and exposed read-only through
 * getText.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.bookrelated;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class BookRelatedViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public BookRelatedViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
