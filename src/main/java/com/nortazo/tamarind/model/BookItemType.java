package com.nortazo.tamarind.model;

/**
 * Integer codes for two item kinds; the values differ from the same-named span sizes.
 */
public final class BookItemType {
    public static final int ITEM_WITH_ADS = 0;
    public static final int ITEM_NORMAL = 1;
}
