/*
 * Marks a category as a favourite by saving a new RealmFavouriteCategory through
 * FavouriteCategoryRepository. Any exception is logged and swallowed, so callers get no sign of
 * failure.
 */
package com.nortazo.tamarind.service;

import android.util.Log;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.RealmFavouriteCategory;
import com.nortazo.tamarind.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.tamarind.repository.FavouriteCategoryRepository;

public class FavouriteCategoryService {

    public void saveFavouriteCategory(OnSaveFavouriteCategoryEvent event) {
        try {
            FavouriteCategoryRepository repository = new FavouriteCategoryRepository(MyApplication.getAppContext().getApplicationContext());
            RealmFavouriteCategory favouriteCategory = new RealmFavouriteCategory();
            // Only the id comes from the event; no other field is set before saving.
            favouriteCategory.setId(event.getCategoryId());
            repository.save(favouriteCategory);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
