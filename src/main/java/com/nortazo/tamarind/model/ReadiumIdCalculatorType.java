/*
 * Chooses which ID algorithm to use, legacy or new.
 */
package com.nortazo.tamarind.model;

public enum ReadiumIdCalculatorType {
    legacy_algorithm,
    new_algorithm;
}
