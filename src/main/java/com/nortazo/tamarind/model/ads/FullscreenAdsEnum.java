/*
 * Three full-screen ad choices: interstitial, reward, or none at all.
 */
package com.nortazo.tamarind.model.ads;

public enum FullscreenAdsEnum {
    interstitial, reward, none
}
