/*
 * Two-valued choice between a collapsible ad and no ad at all.
 */
package com.nortazo.tamarind.model.ads;

public enum CollapsibleAdsEnum {
    collapsible, none
}
