/* Stand-in for Yandex Mobile Ads' AdRequest (not served): no ad is ever filled, so a request carries nothing. */
package com.yandex.mobile.ads.common;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
