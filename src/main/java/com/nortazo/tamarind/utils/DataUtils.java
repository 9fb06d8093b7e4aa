/*
 * Groups static string helpers: MD5 hex digests, Android Base64 in two flag modes, the first image
 * address in HTML, relative-time and file-size text, date offsets and audio duration text. The
 * only shared state is the US decimal symbols used for file sizes.
 */
package com.nortazo.tamarind.utils;

import android.util.Base64;
import android.util.Log;

import com.nortazo.tamarind.Const;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class DataUtils {
    // Initialize DecimalFormatSymbols with US locale
    private final static DecimalFormatSymbols usSymbols = new DecimalFormatSymbols(Locale.US);

    public static String MD5Hash(String data) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
        m.update(data.getBytes(), 0, data.length());
        // Signum 1 makes the digest a positive number; its hex form drops leading zero digits, so
        // the result can be shorter than 32 characters.
        return new BigInteger(1, m.digest()).toString(16);
    }

    /////////////////////////////////////////////////////////////////////////
    // base64

    public static String base64Encode(String dataB64) {
        // URL_SAFE swaps + and / for - and _ but keeps padding and line breaks; the NO_WRAP pair
        // below uses the standard alphabet on a single line.
        return Base64.encodeToString(dataB64.getBytes(), Base64.URL_SAFE);
    }

    public static String base64Decode(String dataB64) {
        return new String(Base64.decode(dataB64, Base64.URL_SAFE));
    }

    public static String base64EncodeNoWrap(String dataB64) {
        return Base64.encodeToString(dataB64.getBytes(), Base64.NO_WRAP);
    }

    public static String base64DecodeNoWrap(String dataB64) {
        return new String(Base64.decode(dataB64, Base64.NO_WRAP));
    }

    public static String extractImageUrl(String text) {
        org.jsoup.nodes.Document doc = Jsoup.parse(text);
        // Returns the src of the first img element that has one, or an empty string when none
        // does.
        Elements elements = doc.select("img");
        String imageUrl = StringUtils.EMPTY;
        if (elements != null) {
            for (Element element : elements) {
                if (element.hasAttr("src")) {
                    imageUrl = element.attr("src");
                    break;
                }
            }
        }
        return imageUrl;
    }

    public static String formatLastTime(Long timer) {
        long currTime = System.currentTimeMillis();
        long delta = currTime - timer;
        // A future timestamp gives a negative delta, which is treated as 1 ms and so reported with
        // the just-now text.
        delta = delta < 0 ? 1 : delta;
        // Buckets: under 15 seconds gives a fixed text, under a minute whole seconds, then whole
        // minutes, hours and days; e.g. 90,000 ms yields 1 with the minute unit.
        if (delta < 1 * 60 * 1000) {
            int sec = (int) (delta / 1000);
            if (sec < 15) {
                return "Vừa xong";
            }
            return sec + " giây";
        } else if (delta >= 1 * 60 * 1000 && delta < 60 * 60 * 1000) {
            return (int) (delta / (60 * 1000)) + " phút";
        } else if (delta >= 60 * 60 * 1000 && delta < 24 * 60 * 60 * 1000) {
            return (int) (delta / (60 * 60 * 1000)) + " giờ";
        } else if (delta >= 24 * 60 * 60 * 1000) {
            return com.nortazo.tamarind.utils.NumberUtils.formatNumber((int) (delta / (60 * 60 * 24 * 1000))) + " ngày";
        }
        return StringUtils.EMPTY;
    }

    public static Long addDays(int days) {
        Date today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    public static String getFileSize(long size) {
        // Create DecimalFormat with the US locale
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.#", usSymbols);
        try {
            // Zero or negative sizes return early, since the logarithm below gives no usable unit
            // index for them.
            if (size <= 0) return "0 B";
            String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
            // The unit index is the floor of log base 1024 of size, capped at TB; e.g. 1536 gives
            // 1.06, so index 1, then 1.5 and "1.5 KB".
            int digitGroup = (int) (Math.log10(size) / Math.log10(1024));
            if (digitGroup > units.length - 1) {
                digitGroup = units.length - 1;
            }
            BigDecimal bigDecimal = BigDecimal.valueOf(size / Math.pow(1024, digitGroup));
            bigDecimal = bigDecimal.setScale(1, RoundingMode.HALF_DOWN);
            return decimalFormat.format(bigDecimal) + " " + units[digitGroup];
        } catch (Exception ex) {
            return decimalFormat.format(size) + " B";
        }
    }

    public static String formatAudioDuration(long millis) {
        // The argument is multiplied by 1000 before formatting in UTC, so it is read as seconds; a
        // leading "00:" field is then removed once.
        String timeFrom = DateTimeUtils.formatTimeWithTimeZone(millis * 1000, Const.HHMMSS, TimeZone.getTimeZone(DateTimeUtils.UTC_0));
        return timeFrom.startsWith("00:") ? timeFrom.replaceFirst("00:", StringUtils.EMPTY) : timeFrom;
    }

}
