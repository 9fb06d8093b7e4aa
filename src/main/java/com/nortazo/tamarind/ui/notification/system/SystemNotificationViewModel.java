/*
 * Holds one LiveData string, set to fixed text in the constructor and exposed through getText as
 * read-only LiveData.
 */
package com.nortazo.tamarind.ui.notification.system;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SystemNotificationViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SystemNotificationViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
