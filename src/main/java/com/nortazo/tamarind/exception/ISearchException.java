/*
 * Checked exception that carries only a wrapped cause, with no message of its own.
 */
package com.nortazo.tamarind.exception;

public class ISearchException extends Exception {
    public ISearchException(Throwable cause) {
        super(cause);
    }
}
