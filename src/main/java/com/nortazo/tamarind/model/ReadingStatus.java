/*
 * Four reading-state values: ALL alongside READ, UNREAD and READING.
 */
package com.nortazo.tamarind.model;

public enum ReadingStatus {
    ALL, READ, UNREAD, READING;
}
