package com.nortazo.tamarind.model;

import io.realm.RealmObject;

/**
 * A quotation subject the user favoured, kept in Realm; time is when it was saved. Primary key: id.
 */
public class RealmFavouriteSubject extends RealmObject {

    private String id;

    private Long time = System.currentTimeMillis();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
