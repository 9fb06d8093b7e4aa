/*
 * Holds one LiveData string, set to a fixed message on creation and exposed read-only through
 * getText.
 */
package com.nortazo.tamarind.ui.activity.bookdetail.bookseries;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class BookSeriesViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public BookSeriesViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    /**
     * Returned as LiveData, so callers can observe the value but not set it.
     */
    public LiveData<String> getText() {
        return mText;
    }
}
