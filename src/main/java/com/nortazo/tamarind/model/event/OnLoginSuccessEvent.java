/*
 * Records whether sign-in used email; the no-argument constructor sets the flag to false, and the
 * other constructor takes it from its argument.
 */
package com.nortazo.tamarind.model.event;

public class OnLoginSuccessEvent {
    private boolean isSignInEmail;

    public OnLoginSuccessEvent() {
        isSignInEmail = false;
    }

    public OnLoginSuccessEvent(boolean isSignInEmail) {
        this.isSignInEmail = isSignInEmail;
    }

    public boolean isSignInEmail() {
        return isSignInEmail;
    }
}
