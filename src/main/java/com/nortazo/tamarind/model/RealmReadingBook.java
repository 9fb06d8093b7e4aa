package com.nortazo.tamarind.model;

import io.realm.RealmObject;

/**
 * A book the user has opened, kept in Realm for the reading history; time is when it was saved. Primary key: id.
 */
public class RealmReadingBook extends RealmObject {

    private String id;

    private Long time = System.currentTimeMillis();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
