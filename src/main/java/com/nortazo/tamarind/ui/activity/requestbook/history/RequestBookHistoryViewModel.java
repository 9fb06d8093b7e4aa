/*
 * Holds a LiveData string that is set to fixed text when the model is built and exposed read-only
 * through getText.
 */
package com.nortazo.tamarind.ui.activity.requestbook.history;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class RequestBookHistoryViewModel extends ViewModel {
    private MutableLiveData<String> mText;

    public RequestBookHistoryViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
