/*
 * Holds a single LiveData string, set to a fixed placeholder message in the constructor. getText
 * exposes it typed as read-only LiveData, so observers can watch the value but not change it.
 */
package com.nortazo.tamarind.ui.setting;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SettingViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SettingViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is notifications fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
