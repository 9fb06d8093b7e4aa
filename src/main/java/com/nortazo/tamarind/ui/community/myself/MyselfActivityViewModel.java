/*
 * Holds one LiveData string set to fixed text at construction and exposes it read-only through
 * getText.
 */
package com.nortazo.tamarind.ui.community.myself;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MyselfActivityViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public MyselfActivityViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
