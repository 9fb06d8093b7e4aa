/*
 * Event that carries a single token string; the no-argument constructor leaves the token null.
 */
package com.nortazo.tamarind.model.event;

public class OnSaveFcmTokenEvent {
    private String token;

    public OnSaveFcmTokenEvent() {
    }

    public OnSaveFcmTokenEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
