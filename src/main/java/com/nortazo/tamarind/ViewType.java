/*
 * Two int constants, 0 and 1, naming item view types.
 */
package com.nortazo.tamarind;

public final class ViewType {
    public static final int ITEM_WITH_ADS = 0;
    public static final int ITEM_NORMAL = 1;
}
