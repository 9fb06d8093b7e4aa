/*
 * Carries one error id string, set at construction and read through getErrorId.
 */
package com.nortazo.tamarind.model.event;

public class OnDeleteErrorReportEvent {
    private String errorId;

    public OnDeleteErrorReportEvent(String errorId) {
        this.errorId = errorId;
    }

    public String getErrorId() {
        return errorId;
    }
}
