/*
 * Event that carries the set of updated config keys; the constructor stores the given set without
 * copying it, and the getter returns that same reference.
 */
package com.nortazo.tamarind.model.event;

import java.util.Set;

public class OnUpdateRemoteConfigEvent {
    private Set<String> updatedKeys;

    public OnUpdateRemoteConfigEvent(Set<String> updatedKeys) {
        this.updatedKeys = updatedKeys;
    }

    public Set<String> getUpdatedKeys() {
        return updatedKeys;
    }
}
