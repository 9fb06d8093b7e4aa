/*
 * Three category kinds: topic, subject and normal.
 */
package com.nortazo.tamarind.model;

public enum CategoryType {
    topic,
    subject,
    normal
}
