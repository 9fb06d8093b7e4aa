/*
 * Checked exception that carries only a wrapped cause, with no message of its own.
 */
package com.nortazo.tamarind.exception;

public class IQrParserException extends Exception {
    public IQrParserException(Throwable cause) {
        super(cause);
    }
}
