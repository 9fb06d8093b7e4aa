/*
 * Extends Link with a private int bitrate field.
 */
package com.nortazo.tamarind.model.webpub;

public class AlternateLink extends Link {

    private int bitrate;
}
