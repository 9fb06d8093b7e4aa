/*
 * Two affiliate providers, named by lowercase constants.
 */
package com.nortazo.tamarind.model;

public enum AffiliateProvider {
    shopee,
    lazada
}
