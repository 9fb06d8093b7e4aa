package com.nortazo.tamarind.model;

import io.realm.RealmObject;

/**
 * A key/value row kept in Realm, stamped with the time it was made (epoch milliseconds). Primary
 * key: key.
 */
public class RealmState extends RealmObject {

    private String key;

    private String value;

    private long time = System.currentTimeMillis();

    public RealmState(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public long getTime() {
        return time;
    }
}
