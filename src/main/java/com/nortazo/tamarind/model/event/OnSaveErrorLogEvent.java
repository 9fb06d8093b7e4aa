package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.ErrorLogType;

/**
 * An error to report: its kind and the log text, usually a stack trace.
 */
public class OnSaveErrorLogEvent {
    private ErrorLogType type;
    private String log;

    public OnSaveErrorLogEvent(ErrorLogType type, String log) {
        this.type = type;
        this.log = log;
    }

    public ErrorLogType getType() {
        return type;
    }

    public String getLog() {
        return log;
    }
}
