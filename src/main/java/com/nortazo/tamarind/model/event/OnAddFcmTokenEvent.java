/*
 * Holds a token string; the no-argument constructor leaves it null, so getToken returns null.
 */
package com.nortazo.tamarind.model.event;

public class OnAddFcmTokenEvent {
    private String token;

    public OnAddFcmTokenEvent() {
    }

    public OnAddFcmTokenEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
