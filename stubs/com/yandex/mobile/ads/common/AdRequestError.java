/* Stand-in for Yandex Mobile Ads' AdRequestError (not served). */
package com.yandex.mobile.ads.common;

public class AdRequestError {
    private final String description;

    public AdRequestError(String description) {
        this.description = description;
    }
}
