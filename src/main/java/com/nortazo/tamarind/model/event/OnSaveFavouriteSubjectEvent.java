/*
 * Immutable event carrying an id, held in a field named categoryId.
 */
package com.nortazo.tamarind.model.event;

public class OnSaveFavouriteSubjectEvent {
    private String categoryId;

    public OnSaveFavouriteSubjectEvent(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryId() {
        return categoryId;
    }
}
