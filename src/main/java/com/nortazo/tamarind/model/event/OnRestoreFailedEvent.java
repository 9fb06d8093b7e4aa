/*
 * Field-less marker event; only its type carries meaning.
 */
package com.nortazo.tamarind.model.event;

public class OnRestoreFailedEvent {

    public OnRestoreFailedEvent() {

    }
}
