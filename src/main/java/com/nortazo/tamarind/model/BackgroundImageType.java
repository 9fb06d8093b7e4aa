/*
 * Four kinds of background source: cover, custom image, random or custom color.
 */
package com.nortazo.tamarind.model;

public enum BackgroundImageType {
    book_cover,
    custom_image,
    random_color,
    custom_color
}
