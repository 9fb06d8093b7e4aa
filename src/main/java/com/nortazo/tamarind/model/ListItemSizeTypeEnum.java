/*
 * Seven size kinds for list items, carrying no data of their own.
 */
package com.nortazo.tamarind.model;

public enum ListItemSizeTypeEnum {
    FULL, SCREEN_9_10, SCREEN_2_3, SCREEN_1_3, SCREEN_2_7_10,
    FAVOURITE_THREE_COLUMN, FAVOURITE_ONE_COLUMN;
}
