/*
 * Event carrying a connectivity flag. Unlike most events here, its value can be changed after
 * construction through setHasInternet.
 */
package com.nortazo.tamarind.model.event;

public class OnNoInternetEvent {
    private boolean hasInternet;

    public OnNoInternetEvent(boolean hasInternet) {
        this.hasInternet = hasInternet;
    }

    public boolean isHasInternet() {
        return hasInternet;
    }

    public void setHasInternet(boolean hasInternet) {
        this.hasInternet = hasInternet;
    }
}
