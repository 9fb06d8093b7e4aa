/*
 * Wraps one UserCollection reference given at construction and returned by getCollection, with no
 * way to replace it.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.UserCollection;

public class OnCreatedCollectionEvent {
    private UserCollection collection;

    public OnCreatedCollectionEvent(UserCollection collection) {
        this.collection = collection;
    }

    public UserCollection getCollection() {
        return collection;
    }
}
