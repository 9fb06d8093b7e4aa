/*
 * URL string helpers: one reads a query parameter through android.net.Uri. The other cuts a path
 * at its first ? and then at its first #, returning null input unchanged.
 */
package com.nortazo.tamarind.utils;

import android.net.Uri;

public final class UrlUtils {

    public static String getQueryParam(String loc, String key) {
        return Uri.parse(loc).getQueryParameter(key);
    }

    public static String stripQueryStringAndHashFromPath(String path) {
        if (path == null) {
            return path;
        }
        String result = path;
        if (result.contains("?")) {
            result = result.split("\\?")[0];
        }
        if (result.contains("#")) {
            result = result.split("#")[0];
        }
        return result;
    }
}
