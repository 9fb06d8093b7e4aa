/*
 * Checked exception that carries only a wrapped cause, with no message of its own.
 */
package com.nortazo.tamarind.exception;

public class IRssException extends Exception {
    public IRssException(Throwable cause) {
        super(cause);
    }
}
