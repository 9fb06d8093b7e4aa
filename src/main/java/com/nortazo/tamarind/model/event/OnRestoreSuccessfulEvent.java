/*
 * Field-less marker event with no payload or state.
 */
package com.nortazo.tamarind.model.event;

public class OnRestoreSuccessfulEvent {
    public OnRestoreSuccessfulEvent() {

    }
}
