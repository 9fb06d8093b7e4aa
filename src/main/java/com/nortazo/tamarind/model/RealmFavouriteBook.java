package com.nortazo.tamarind.model;

import io.realm.RealmObject;

/**
 * A book the signed-out user marked as favourite, kept in Realm. Primary key: id.
 */
public class RealmFavouriteBook extends RealmObject {

    private String id;

    private Long time = System.currentTimeMillis();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
