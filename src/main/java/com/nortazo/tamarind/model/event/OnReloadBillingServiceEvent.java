/*
 * Field-less marker event with no payload or state.
 */
package com.nortazo.tamarind.model.event;

public class OnReloadBillingServiceEvent {
    public OnReloadBillingServiceEvent() {

    }
}
