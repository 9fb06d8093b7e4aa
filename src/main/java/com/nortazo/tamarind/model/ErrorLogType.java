/*
 * Error log kinds; login is the only constant.
 */
package com.nortazo.tamarind.model;

public enum ErrorLogType {
    login
}
