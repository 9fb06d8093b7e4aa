/*
 * Holds the text keys for the app's saved state and cached data, all plain String constants with
 * no logic. Two shapes exist: a whole key used as is, and a prefix whose value ends in an
 * underscore, to which an id is appended to form one key per book, user or other item. Only the
 * string value matters at lookup, so renaming a constant is harmless, but changing its text means
 * entries saved under the old text are no longer found. StateConstGroup gathers some of these keys
 * into one list.
 */
package com.nortazo.tamarind.model;

public class StateConst {
    public static final String SETTING_LANGUAGE = "SETTING_LANGUAGE";
    public static final String SETTING_BACKGROUND = "SETTING_BACKGROUND";
    public static final String CATEGORY_TRUYEN = "CATEGORY_TRUYEN";
    public static final String CATEGORY_KINHTE = "CATEGORY_KINHTE";
    public static final String CATEGORY_YHOC = "CATEGORY_YHOC";
    public static final String CATEGORY_VANHOCTRONGNUOC = "CATEGORY_VANHOCTRONGNUOC";
    public static final String CATEGORY_VANHOCNUOCNGOAI = "CATEGORY_VANHOCNUOCNGOAI";
    public static final String HAD_REVIEWED = "HAD_REVIEWED";
    /**
     * The value ends in an underscore though the name does not, so this is a prefix: appending 42
     * gives HAD_FAVOURITE_BOOK_42, while HAD_REVIEWED above is a single fixed key.
     */
    public static final String HAD_FAVOURITE_BOOK = "HAD_FAVOURITE_BOOK_";
    public static final String HAS_READING = "HAS_READING";
    /**
     * In these trailing comments the part before ~ tells what is stored and the part after it what
     * goes on the key, as BOOK_DATA_ shows: BookEntity json is kept under BOOK_DATA_ followed by a
     * book id.
     */
    public static final String LAST_BOOK_CACHE_TIME_ = "LAST_BOOK_CACHE_TIME_"; // time ~ now
    public static final String LAST_AUTHOR_CACHE_TIME_ = "LAST_AUTHOR_CACHE_TIME_"; // time ~ now
    /**
     * There is no trailing underscore here, so this is one fixed key; the book id named in its
     * comment is the stored content, not a suffix.
     */
    public static final String LAST_BOOK_NAVIGATE = "LAST_BOOK_NAVIGATE"; // bookid ~ now
    public static final String LAST_AUTHOR_NAVIGATE = "LAST_AUTHOR_NAVIGATE";
    public static final String LAST_REVIEW_NAVIGATE = "LAST_REVIEW_NAVIGATE"; // bookid ~ now
    /**
     * Like HAD_FAVOURITE_BOOK, BOOK_FILE_HASH_CODE, REALTIME_COMMENT_READ and HAS_COMMENT_LIKED,
     * this name lacks the underscore its value has, so tell prefixes apart by the value, not the
     * name.
     */
    public static final String BOOK_REVIEW_COUNT = "BOOK_REVIEW_COUNT_"; // bookid ~ now
    public static final String LAST_AUTHOR_CACHE_DATA_ = "LAST_AUTHOR_CACHE_DATA_"; // AuthorEntity json ~ authorName
    public static final String BOOK_DATA_ = "BOOK_DATA_"; // BookEntity json ~ bookId
    public static final String BOOK_FILE_HASH_CODE = "BOOK_FILE_HASH_CODE_"; // hashCode ~ bookId
    public static final String REVIEW_DATA_ = "REVIEW_DATA_"; // content string ~ bookId
    public static final String LAST_READ_CHAPTER_ = "LAST_READ_CHAPTER_"; // chapter entity ~ bookid
    public static final String LAST_NOTIFICATION_DATA_ = "LAST_NOTIFICATION_DATA_"; // String count unread ~ notificationType
    public static final String LAST_NOTIFICATION_APP_READ_TIME = "LAST_NOTIFICATION_APP_READ_TIME"; // System GetTimeNow ~
    public static final String LAST_NOTIFICATION_TAB_ = "LAST_NOTIFICATION_TAB_";
    public static final String LAST_NOTIFICATION_READ_FLAG_ = "LAST_NOTIFICATION_READ_FLAG_";
    public static final String LAST_USER_PROFILE_ = "LAST_USER_PROFILE_"; // UserProfile json ~ userid
    public static final String SEARCH_KEYWORD_ = "SEARCH_KEYWORD_"; // Keyword string array ~ userid
    /**
     * HOME1 to HOME6 are six separate fixed keys with no suffix, so each home setting is a single
     * entry, not one per user or per book.
     */
    public static final String HOME_SETTING_HOME1 = "HOME_SETTING_HOME1"; // Home setting
    public static final String HOME_SETTING_HOME2 = "HOME_SETTING_HOME2"; // Home setting
    public static final String HOME_SETTING_HOME3 = "HOME_SETTING_HOME3"; // Home setting
    public static final String HOME_SETTING_HOME4 = "HOME_SETTING_HOME4"; // Home setting
    public static final String HOME_SETTING_HOME5 = "HOME_SETTING_HOME5"; // Home setting
    public static final String HOME_SETTING_HOME6 = "HOME_SETTING_HOME6"; // Home setting
    public static final String HOME_SETTING_QUICK_VIEW = "HOME_SETTING_QUICK_VIEW"; //  UserQuickViewPresentor
    public static final String REALTIME_COMMENT_READ = "REALTIME_COMMENT_READ_"; // bookId
    public static final String HAS_READ_SEARCH_HINT = "HAS_READ_SEARCH_HINT";
    public static final String READ_SEARCH_HINT_FIRST_TIME = "READ_SEARCH_HINT_FIRST_TIME";
    public static final String HAS_READ_CUSTOM_HOME_HINT = "HAS_READ_CUSTOM_HOME_HINT";
    public static final String READ_CUSTOM_HOME_HINT_FIRST_TIME = "READ_CUSTOM_HOME_HINT_FIRST_TIME";
    public static final String LAST_COMMENT_BOOK_DATA_ = "LAST_COMMENT_BOOK_DATA_"; // bookId
    public static final String HAS_COMMENT_LIKED = "HAS_COMMENT_LIKED_"; // commentId

    /**
     * This is a per-user prefix, whereas BACKUP_AUTO_DAILY_HAS_RUN below has no underscore and so
     * is one key for every user.
     */
    public static final String BACKUP_AUTO_DAILY_ENABLE_ = "BACKUP_AUTO_DAILY_ENABLE_"; // userId
    public static final String BACKUP_AUTO_DAILY_HAS_RUN = "BACKUP_AUTO_DAILY_HAS_RUN"; // 1 or null

    public static final String LAST_COLOR_SETTING = "LAST_COLOR_SETTING";
    public static final String LAST_COLOR_SETTING_SELECTED_IDX = "LAST_COLOR_SETTING_SELECTED_IDX";
    /**
     * Some LAST_DATA_ keys below also appear in StateConstGroup.bookListStateKeys; a new key added
     * here joins that list only if it is added there too.
     */
    public static final String LAST_DATA_BO_SUU_TAP =  "LAST_DATA_BO_SUU_TAP";
    public static final String LAST_DATA_TODAY =  "LAST_DATA_TODAY";
    public static final String LAST_DATA_TOP =  "LAST_DATA_TOP";
    public static final String LAST_DATA_RECENT =  "LAST_DATA_RECENT";
    public static final String LAST_DATA_READING_BOOK =  "LAST_DATA_READING_BOOK";
    public static final String LAST_DATA_USER_FAVOURITE =  "LAST_DATA_USER_FAVOURITE";
    public static final String LAST_DATA_USER_FAVOURITE_COUNT = "LAST_DATA_USER_FAVOURITE_COUNT";
    public static final String LAST_DATA_HIGHLIGHT =  "LAST_DATA_HIGHLIGHT";
    public static final String LAST_DATA_DANH_NGON_HIGHLIGHT =  "LAST_DATA_DANH_NGON_HIGHLIGHT";
    public static final String LAST_DATA_DANH_NGON_CATEGORY_DETAIL =  "LAST_DATA_DANH_NGON_CATEGORY_DETAIL";
    public static final String LAST_DATA_CATEGORY = "LAST_DATA_CATEGORY";
    public static final String LAST_DATA_CATEGORY_DETAIL =  "LAST_DATA_CATEGORY_DETAIL";
    public static final String LAST_DATA_READING_BOOK_ID =  "LAST_DATA_READING_BOOK_ID";
    public static final String LAST_DATA_TRUYEN =  "LAST_DATA_TRUYEN";
    public static final String LAST_DATA_KINHTE =  "LAST_DATA_KINHTE";
    public static final String LAST_DATA_YHOC =  "LAST_DATA_YHOC";
    /**
     * These are per-user prefix keys, so the same kind of list is cached separately for each user
     * id.
     */
    public static final String LAST_DATA_CATEGORY_STUDY_ENGLISH_ =  "LAST_DATA_CATEGORY_STUDY_ENGLISH_"; // userId
    public static final String LAST_DATA_MOST_STAR_STUDY_ENGLISH_ =  "LAST_DATA_MOST_STAR_STUDY_ENGLISH_"; // userId
    public static final String LAST_DATA_VANHOCTRONGNUOC =  "LAST_DATA_VANHOCTRONGNUOC";
    public static final String LAST_DATA_VANHOCNUOCNGOAI =  "LAST_DATA_VANHOCNUOCNGOAI";
    public static final String LAST_DATA_TOP_KEYWORDS_ =  "LAST_DATA_TOP_KEYWORDS_"; // There are 2 values: user, public
    public static final String LAST_DATA_RECENT_KEYWORDS_ =  "LAST_DATA_RECENT_KEYWORDS_"; // There are 2 values: user, public
    public static final String LAST_DATA_RELATED_ =  "LAST_DATA_RELATED_"; // bookId
    public static final String LAST_DATA_EXTEND_BOOK_CONFIG =  "LAST_DATA_EXTEND_BOOK_CONFIG";
    public static final String LAST_DATA_SUGGESTION =  "LAST_DATA_SUGGESTION";

    // Will clean Data Time is not the same day
    public static final String LAST_CLEAN_DATA_TIME =  "LAST_CLEAN_DATA_TIME";
    /**
     * A second timestamp key beside LAST_CLEAN_DATA_TIME, so each keeps its own value and one can
     * change without the other.
     */
    public static final String LAST_CLEAN_DATA_TIME_FIRESTORE =  "LAST_CLEAN_DATA_TIME_FIRESTORE";

    // Ads
    public static final String LAST_SHOW_ADS_TIME =  "LAST_SHOW_ADS_TIME";
    /**
     * Kept apart from LAST_SHOW_ADS_TIME, so ads shown on resume and ads shown elsewhere each keep
     * their own last time.
     */
    public static final String LAST_SHOW_ADS_WHEN_RESUME_TIME =  "LAST_SHOW_ADS_WHEN_RESUME_TIME";
    public static final String SHOW_ADS_WHEN_RESUME_LOCK =  "SHOW_ADS_WHEN_RESUME_LOCK";

    // Firestore
    public static final String IS_SIGNIN_EMAIL = "IS_SIGNIN_EMAIL";
    public static final String LAST_SIGNIN_EMAIL = "LAST_SIGNIN_EMAIL";

    /**
     * This is a per-user prefix, while LAST_ERROR_REPORT_HISTORY below has no underscore and is
     * one fixed key.
     */
    public static final String LAST_SEND_ERROR_REPORT_ =  "LAST_SEND_ERROR_REPORT_"; // userId
    public static final String LAST_ERROR_REPORT_HISTORY =  "LAST_ERROR_REPORT_HISTORY";
    public static final String SUBSCRIPTION_PLAN_REGISTERED_PRODUCT =  "SUBSCRIPTION_PLAN_REGISTERED_PRODUCT";
    public static final String SUBSCRIPTION_PLAN_IN_WHITELIST =  "SUBSCRIPTION_PLAN_IN_WHITELIST";
    public static final String NIGHT_MODE =  "NIGHT_MODE";

    public static final String LAST_COVER_IMAGE_URL =  "LAST_COVER_IMAGE_URL";
    public static final String LAST_COVER_IMAGE_TIME =  "LAST_COVER_IMAGE_TIME";

    // Copyright filter
    public static final String LAST_FILTER_COPYRIGHT =  "LAST_FILTER_COPYRIGHT";

    // FCM token
    public static final String LAST_FCM_TOKEN =  "LAST_FCM_TOKEN";

    /**
     * The constant name ends in PREFIX but the text ends in LAST_READ_LOCATOR_, so book id 42
     * yields the key LAST_READ_LOCATOR_42.
     */
    public static final String LAST_READ_LOCATOR_PREFIX =  "LAST_READ_LOCATOR_"; // bookId


    /**
     * Two fixed keys that keep the public comment data apart from the user's own.
     */
    public static final String LAST_COMMENT_DATA_PUBLIC =  "LAST_COMMENT_DATA_PUBLIC";
    public static final String LAST_COMMENT_DATA_MYSELF =  "LAST_COMMENT_DATA_MYSELF";
}
