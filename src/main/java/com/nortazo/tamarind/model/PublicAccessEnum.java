/*
 * Two access modes, public and private, written in lowercase with a _mode suffix.
 */
package com.nortazo.tamarind.model;

public enum PublicAccessEnum {
    public_mode, private_mode;
}
