/*
 * Field-less marker event; its type alone is the signal.
 */
package com.nortazo.tamarind.model.event;

public class OnNewErrorReportEvent {
    public OnNewErrorReportEvent() {

    }
}
