package com.nortazo.tamarind.model;

import io.realm.RealmObject;

/**
 * A book suggested by a push, kept in Realm; time is when it was received. Primary key: id.
 */
public class RealmSuggestionBook extends RealmObject {

    private String id;

    private Long time = System.currentTimeMillis();

    public RealmSuggestionBook(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
