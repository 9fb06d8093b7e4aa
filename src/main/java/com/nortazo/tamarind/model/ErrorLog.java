package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

/**
 * An error sent to the Firestore "error_log" collection.
 */
@Getter
@Setter
public class ErrorLog {

    private String id;

    private ErrorLogType type;

    private String log;

    private Long time;

    private Map<String, Object> extras;
}
