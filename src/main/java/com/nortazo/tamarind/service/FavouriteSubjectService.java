/*
 * Saves a favourite subject through FavouriteSubjectRepository, using the event's getCategoryId
 * value as the record id. Any exception is logged and swallowed, so the caller gets no failure
 * signal.
 */
package com.nortazo.tamarind.service;

import android.util.Log;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.RealmFavouriteSubject;
import com.nortazo.tamarind.model.event.OnSaveFavouriteSubjectEvent;
import com.nortazo.tamarind.repository.FavouriteSubjectRepository;

public class FavouriteSubjectService {

    public void saveFavouriteSubject(OnSaveFavouriteSubjectEvent event) {
        try {
            FavouriteSubjectRepository repository = new FavouriteSubjectRepository(MyApplication.getAppContext().getApplicationContext());
            RealmFavouriteSubject favouriteSubject = new RealmFavouriteSubject();
            // The id is the only field set on the new record.
            favouriteSubject.setId(event.getCategoryId());
            repository.save(favouriteSubject);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
