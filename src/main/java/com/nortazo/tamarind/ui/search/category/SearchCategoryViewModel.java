/*
 * Holds one LiveData string that the constructor sets to a fixed text; observers read it through
 * getText and nothing else here changes it.
 */
package com.nortazo.tamarind.ui.search.category;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SearchCategoryViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SearchCategoryViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
