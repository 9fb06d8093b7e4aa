/*
 * Holds one LiveData string set to a fixed text when constructed; TopFragment obtains this view
 * model but never reads getText.
 */
package com.nortazo.tamarind.ui.activity.publiccollection.top;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class TopViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public TopViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
