/*
 * Checked exception that carries only a wrapped cause, with no message of its own.
 */
package com.nortazo.tamarind.exception;

public class IMaintenanceException extends Exception {
    public IMaintenanceException(Throwable cause) {
        super(cause);
    }
}
