/*
 * Immutable event wrapping one UserCollection reference set at construction.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.UserCollection;

public class OnUpdateCollectionEvent {
    private UserCollection collection;

    public OnUpdateCollectionEvent(UserCollection collection) {
        this.collection = collection;
    }

    public UserCollection getCollection() {
        return collection;
    }
}
