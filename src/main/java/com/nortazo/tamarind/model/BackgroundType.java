/*
 * Chooses between an image and a color background.
 */
package com.nortazo.tamarind.model;

public enum BackgroundType {
    image,
    color
}
