/*
 * Immutable event carrying an email string set at construction.
 */
package com.nortazo.tamarind.model.event;

public class OnNewSignInEmailEvent {
    private String email;

    public OnNewSignInEmailEvent(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
