/*
 * Holds shared constants: cache lifetimes, size limits, page sizes, durations in milliseconds,
 * result codes and date-format patterns. Many of them are public static but not final, so any code
 * can reassign them at runtime and every reader sees the new value.
 */
package com.nortazo.tamarind;

public final class Const {


    public static final String LOCAL_PREFIX = "local_";

    public static final String MAX_AD_CONTENT_RATING = "max_ad_content_rating";

    /**
     * Cache lifetimes in hours: 24 here, and 240 (ten days) for authors below.
     */
    public static final int MAX_BOOK_CACHE_TIME_IN_HOURS = 24;

    public static final int MAX_AUTHOR_CACHE_TIME_IN_HOURS = 240;

    public static final int HOME_MENU_ITEM_MIN_WIDTH_TABLET = 180;

    public static int CHAPTER_SIZE_TO_SMOOTH_SCROLL = 100;

    public static final int MAX_CHART_SIZE = 10000;

    public static final int MAX_USER_COLLECTION_SIZE_FOR_UPDATE = 1000;
    public static final int MAX_COMMENT_SIZE_FOR_UPDATE = 1000;
    public static final int MAX_ALPHA = 100;
    public static final int MAX_PROGRESS = 100;



    public static final int BACKUP_AUTO_DELAY_IN_MINUTES = 2;
    public static final int BACKUP_AUTO_REPEAT_INTERVAL_IN_MINUTES = 10;

    public static final int COVER_CACHE_INTERVAL_IN_MINUTES = 1;

    public static final int MAX_COMMENT_SIZE = 100;

    /**
     * Result codes: 0 for success, 1 for failure.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;

    /**
     * Durations in milliseconds. One day is 24 × 3,600,000 = 86,400,000. The trailing l makes the
     * literal a long, so 30 days, 2,592,000,000, is computed as a long and does not overflow the
     * int maximum of 2,147,483,647.
     */
    public static long ONE_DAY = 86400000l; // 24 * 3600000L;

    public static long ONE_MONTH = 86400000l * 30; // 24 * 3600000L * 30;

    public static long TWO_DAY = 2 * 86400000l; // 24 * 3600000L * 2;

    public static long SEVEN_DAY = 7 * 86400000l; // 24 * 3600000L * 7;

    /**
     * 900,000 ms is 15 × 60,000, i.e. fifteen minutes.
     */
    public static long _15_MINUTES = 900000;

    public static long _1_HOUR = 60 * 60000;

    public static long _1_MINUTES = 1 * 60000;

    public static long _5_MINUTES = 5 * 60000;


    public static int MAX_EXTEND_CONFIG_SIZE = 1000;

    public static int RESUME_ADS_SHOWING_INTERVAL_IN_MINUTES = 5;

    public static int MAX_COLLECTION_SIZE = 50;

    /**
     * Page sizes for list queries. The category screens use PAGE_SIZE_1000 for one full load and
     * PAGE_SIZE_10 when wrapping fetched rows in a Page.
     */
    public static int PAGE_SIZE = 10;

    public static int PAGE_SIZE_5 = 5;

    public static int PAGE_SIZE_10 = 10;

    public static int PAGE_SIZE_20 = 20;

    public static int PAGE_SIZE_40 = 40;

    public static int PAGE_SIZE_4 = 4;

    public static int PAGE_SIZE_3 = 3;

    public static int PAGE_SIZE_50 = 50;

    public static int PAGE_SIZE_1000 = 1000;

    public static int MAX_DOWNLOADED_SIZE = 100;

    public static int MAX_RETRY_DOWNLOAD = 5;

    public static int READ_CUSTOM_HOME_HINT_MAX_DAYS = 5;

    public static int READ_SEARCH_HINT_MAX_DAYS = 5;

    /**
     * Auto-complete thresholds: a press of at least 300 ms and at least 2 typed characters.
     */
    public static int SEARCH_AUTO_COMPLETE_MIN_PRESS_DURATION_MILLIS = 300; // 300 ms

    public static int SEARCH_AUTO_COMPLETE_MIN_LENGHT = 2; // 2 characters

    public static String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.152 Safari/537.36";

    /**
     * Date patterns in SimpleDateFormat syntax. YYYY_MM_DD holds the day-first dd/MM/yyyy, and
     * YYYYMMDDHHSS holds hours and minutes followed by dd/MM/yyyy.
     */
    public static String YYYYMMDD = "yyyyMMdd";

    public static String YYYY__MM__DD = "yyyy-MM-dd";

    public static String YYYY_MM_DD = "dd/MM/yyyy";

    public static String YYYYMMDDHHSS = "HH:mm dd/MM/yyyy";

    public static String YYYY__MM__DD__HH__MM = "yyyy-MM-dd HH:mm";

    public static String HHMMSS = "HH:mm:ss";

    public static int _1000_STAR = 1000;

    public static int PAGE_SIZE_8 = 8;

    public static int PAGE_SIZE_12 = 12;

    public static int PAGE_SIZE_14 = 14;

    public static int PAGE_SIZE_15 = 15;

    public static int PAGE_SIZE_16 = 16;

    public static int PAGE_SIZE_25 = 25;
}
