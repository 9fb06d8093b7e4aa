/*
 * Two report kinds: request and error.
 */
package com.nortazo.tamarind.model;

public enum ErrorReportTypeEnum {
    request,
    error;
}
