/*
 * Checked exception that carries only a wrapped cause, with no message of its own.
 */
package com.nortazo.tamarind.exception;

public class IPlanningException extends Exception {
    public IPlanningException(Throwable cause) {
        super(cause);
    }
}
