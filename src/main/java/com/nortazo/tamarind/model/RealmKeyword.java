package com.nortazo.tamarind.model;

import io.realm.RealmObject;

/**
 * A search keyword kept in Realm. Primary key: key.
 */
public class RealmKeyword extends RealmObject {

    private String key;

    private long time = System.currentTimeMillis();

    public String getKey() {
        return key;
    }
}
