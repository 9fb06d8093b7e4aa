/*
 * Holds one string in LiveData, set to a fixed text when the model is built; getText exposes it
 * read-only to observers.
 */
package com.nortazo.tamarind.ui.activity.authordetail.content;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ContentViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public ContentViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
