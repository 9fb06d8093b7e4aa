/*
 * Immutable event carrying a category id string set at construction.
 */
package com.nortazo.tamarind.model.event;

public class OnSaveFavouriteCategoryEvent {
    private String categoryId;

    public OnSaveFavouriteCategoryEvent(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryId() {
        return categoryId;
    }
}
