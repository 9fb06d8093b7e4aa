package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A config value, read by key from the Firestore "config" collection.
 */
@Getter
@Setter
public class Config {

    private String value;
}
