/*
 * Holds an overall count plus separate system and user counts as mutable longs. The one-argument
 * constructor sets only the overall count and leaves the system and user counts at zero. Setters
 * let any of the three be changed after construction.
 */
package com.nortazo.tamarind.model.event;

public class OnUpdateUnreadNotificationCountEvent {

    private long count;
    private long countSystem;
    private long countUser;

    public OnUpdateUnreadNotificationCountEvent(long count) {
        this.count = count;
    }

    public OnUpdateUnreadNotificationCountEvent(long count, long countSystem, long countUser) {
        this.count = count;
        this.countSystem = countSystem;
        this.countUser = countUser;
    }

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
