/*
 * Generic contract that parses a string into a T, throwing IQrParserException on failure.
 */
package com.nortazo.tamarind.converter;

import com.nortazo.tamarind.exception.IQrParserException;

public interface QrConverter<T> {
    T parse(String content) throws IQrParserException;
}
