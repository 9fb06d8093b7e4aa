/*
 * Holds one placeholder string as LiveData. It is set once when the view model is created and
 * exposed read-only through getText.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.errorreport;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ErrorReportViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    @SuppressWarnings("unused")
    public ErrorReportViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
