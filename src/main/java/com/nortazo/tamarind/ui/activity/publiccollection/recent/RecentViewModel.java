/*
 * Holds one observable string, set to a fixed text at construction and exposed read-only through a
 * LiveData getter.
 */
package com.nortazo.tamarind.ui.activity.publiccollection.recent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class RecentViewModel extends ViewModel {

	private MutableLiveData<String> mText;

	public RecentViewModel() {
		mText = new MutableLiveData<>();
		mText.setValue("This is home fragment");
	}

	public LiveData<String> getText() {
		return mText;
	}
}
