/*
 * Returns a configuration value by key, preferring a copy kept in the local state store and
 * otherwise asking the Firebase-backed news search service; errors are logged and rethrown.
 */
package com.nortazo.tamarind.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;

public class ConfigService {

	private Context context;
	private INewsSearchService searchService;
	private StateRepository stateRepository;

	public ConfigService(Context context) {
		this.context = context;
		this.stateRepository = new StateRepository(context);
		this.searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
	}

	public String getConfig(String key) throws Exception {
		try {
			// A stored value is written back unchanged before it is returned, while a remotely
			// fetched value is not stored here.
			if (stateRepository.isExists(key)) {
				String savedContent = stateRepository.getValueById(key);
				RealmState state = new RealmState(key, savedContent);
				stateRepository.save(state);
				return savedContent;
			} else {
				return searchService.getConfig(key).getValue();
			}
		} catch(Exception e) {
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
			throw e;
		}
	}
}
