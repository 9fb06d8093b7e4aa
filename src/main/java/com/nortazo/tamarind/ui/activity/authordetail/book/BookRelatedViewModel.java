/*
 * Holds a single LiveData string set once in the constructor. The fragment obtains this view model
 * but reads nothing from it.
 */
package com.nortazo.tamarind.ui.activity.authordetail.book;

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
