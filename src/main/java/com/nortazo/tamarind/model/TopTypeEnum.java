/*
 * Two lowercase top-list kinds, time and star, whose name() returns that text.
 */
package com.nortazo.tamarind.model;

public enum TopTypeEnum {
    time, star;
}
