package com.nortazo.tamarind.model;

/**
 * Span sizes per item kind: three for an item with ads, one for a normal item.
 */
public final class BookItemSpanSize {
    public static final int ITEM_NORMAL = 1;
    public static final int ITEM_WITH_ADS = 3;
}
