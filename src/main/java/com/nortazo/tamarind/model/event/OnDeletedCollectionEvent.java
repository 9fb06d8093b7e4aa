/*
 * Wraps one UserCollection reference given at construction and returned by getCollection, with no
 * way to replace it.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.UserCollection;

public class OnDeletedCollectionEvent {

    private UserCollection collection;

    public OnDeletedCollectionEvent(UserCollection collection) {
        this.collection = collection;
    }

    public UserCollection getCollection() {
        return collection;
    }
}
