/*
 * Field-less marker event; posting it is the whole message.
 */
package com.nortazo.tamarind.model.event;

public class OnSaveLastAdsShowingTimeEvent {
    public OnSaveLastAdsShowingTimeEvent() {

    }
}
