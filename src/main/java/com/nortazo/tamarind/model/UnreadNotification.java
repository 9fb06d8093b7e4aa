/*
 * Serializable holder of three unread counts, a total plus separate system and user counts, each a
 * long that starts at 0 and is set on its own.
 */
package com.nortazo.tamarind.model;

import java.io.Serializable;

public class UnreadNotification implements Serializable {
    /**
     * Nothing links count to the other two fields; setting countSystem or countUser leaves count
     * unchanged, so the total must be set on its own.
     */
    private long count;
    private long countSystem;
    private long countUser;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getCountSystem() {
        return countSystem;
    }

    public void setCountSystem(long countSystem) {
        this.countSystem = countSystem;
    }

    public long getCountUser() {
        return countUser;
    }

    public void setCountUser(long countUser) {
        this.countUser = countUser;
    }
}
