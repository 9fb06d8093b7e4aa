/* Stand-in for Yandex Mobile Ads' ImpressionData (not served); no impression happens here. */
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
