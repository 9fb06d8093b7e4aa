package com.nortazo.tamarind.service.impl;

import android.util.Log;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.exception.IMaintenanceException;
import com.nortazo.tamarind.exception.ISearchException;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.model.AuthorSortType;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookStatistic;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.Collection;
import com.nortazo.tamarind.model.CollectionStatistic;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.Config;
import com.nortazo.tamarind.model.ErrorLog;
import com.nortazo.tamarind.model.ErrorReport;
import com.nortazo.tamarind.model.ExtendBookConfig;
import com.nortazo.tamarind.model.KeywordTypeEnum;
import com.nortazo.tamarind.model.Notification;
import com.nortazo.tamarind.model.NotificationTypeEnum;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.PublicAccessEnum;
import com.nortazo.tamarind.model.Quotations;
import com.nortazo.tamarind.model.QuotationsAlphabet;
import com.nortazo.tamarind.model.ReadingStatus;
import com.nortazo.tamarind.model.Review;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.model.UnreadNotification;
import com.nortazo.tamarind.model.UserBackup;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.model.UserFavouriteBook;
import com.nortazo.tamarind.model.UserFavouriteCollection;
import com.nortazo.tamarind.model.UserFavouriteQuotations;
import com.nortazo.tamarind.model.UserKeyword;
import com.nortazo.tamarind.model.UserKeywordFailed;
import com.nortazo.tamarind.model.UserProfile;
import com.nortazo.tamarind.model.UserPurchaseHistory;
import com.nortazo.tamarind.model.UserSubscriptionPlanWhitelist;
import com.nortazo.tamarind.model.UserToken;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.DateTimeUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.Normalizer;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.AggregateQuerySnapshot;
import com.google.firebase.firestore.AggregateSource;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.PersistentCacheSettings;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class TamarindFirebaseNewsSearchServiceImpl implements INewsSearchService {

    /**
     * Log tag for every warning this class writes; each catch block logs the message and the full
     * exception under it before rethrowing or returning a default.
     */
    private static final String TAG = "TAMARIND";

    /**
     * Modulus for the daily anchor in getRandomDoc. The day number parsed from the current time is
     * reduced by it, so the cursor value always falls between 0 and 5999 and only changes when the
     * formatted day changes.
     */
    public static final long DOC_SIZE_BASE = 6000;
    public static final long MAX_SIZE = 1000;
    /**
     * Public names of ranking collections. searchTop takes whatever collection name the caller
     * gives it and ranks that collection's documents by statistic.favorite_count, so the names are
     * composed outside this method.
     */
    public static final String TOP_DAY_COLLECTION = "top_day_";
    public static final String TOP_WEEK_COLLECTION = "top_week_";
    public static final String TOP_MONTH_COLLECTION = "top_month_";
    public static final String TOP_YEAR_COLLECTION = "top_year_";
    public static final String TOP_LIFETIME_COLLECTION = "top_lifetime";
    public static final String TOP_LIFETIME_QUOTATIONS_COLLECTION = "top_lifetime_quotations";
    /**
     * Public collection names that callers may use with generic methods such as
     * getDocumentSnapshot and updateDocumentByFields; some are also handed out through the
     * get...CollectionName methods below.
     */
    public static final String USER_BACKUP_COLLECTION = "user_backup";
    public static final String USER_TOKEN_COLLECTION = "user_token";
    public static final String USER_PURCHASE_HISTORY_COLLECTION = "user_purchase_history";
    public static final String USER_KEYWORD_COLLECTION = "user_keyword";
    public static final String USER_KEYWORD_FAILED_COLLECTION = "user_keyword_failed";
    public static final String USER_COLLECTION_COLLECTION = "user_collection";
    public static final String USER_SUBSCRIPTION_PLAN_WHITELIST = "user_subscription_plan_whitelist";
    public static final String USER_PROFILE = "user_profile";
    /**
     * Field paths used in queries and updates. A value with a dot, such as
     * statistic.favorite_count or user.id, addresses a key inside a map field. ID_COLUMN is a
     * field stored in the document body, not the Firestore document id, and the lookups that
     * filter on it depend on the body carrying that id.
     */
    private static final String EMAIL_COLUMN = "email";
    private static final String QUOTATIONS_COLLECTION = "quotations";
    private static final String ALL_CATEGORY_ID_COLUMN = "all_category_ids";
    private static final String ALL_CATEGORY_MAP_COLUMN = "all_category_map";
    private static final String EXTEND_BOOK_CONFIG_COLLECTION = "extend_book_config";
    private static final String QUOTATIONS_ID_COLUMN = "quotationsId";
    /**
     * Upper-case keys inside the extras map of favourite-book documents, reached as
     * extras.BOOK_TYPE, extras.LANG and extras.READING_STATUS. The lower-case LANG_COLUMN and
     * BOOK_TYPE_COLUMN are top-level fields on book and quotation documents instead.
     */
    private static final String READING_STATUS_COLUMN_UPPER_CASE = "READING_STATUS";
    private static final String BOOK_TYPE_COLUMN_UPPER_CASE = "BOOK_TYPE";
    private static final String LANG_COLUMN_UPPER_CASE = "LANG";
    private static final String LANG_COLUMN = "lang";
    private static final String REF_ID_COLUMN = "ref_id";
    private static final String FILE_TYPE_COLUMN = "book_file.ext";
    private static final String QUOTATIONS_ALPHABET_COLLECTION = "quotations_alphabet";
    private static final String USER_FAVOURITE_QUOTATIONS_COLLECTION = "user_favourite_quotations";
    private static final String USER_FAVOURITE_COLLECTION_COLLECTION = "user_favourite_collection";
    private static final String BOOK_TYPE_COLUMN = "book_type";
    private static final String ALPHABET_COLUMN = "alphabet";
    private static final String BOOK_COLLECTION = "book";
    private static final String AUTHOR_COLLECTION = "author";
    private static final String CATEGORY_COLLECTION = "category";
    private static final String STATISTIC = "statistic";
    private static final String REVIEW_COUNT_COLUMN = "statistic.review_count";
    private static final String WEIGHT_COLUMN = "weight";
    private static final String USER_ID_COLUMN = "user.id";
    /**
     * Two spellings of the exact-keyword array. Book, author, category and quotation searches in
     * exact mode query exact_keywords, while user-collection searches query exactKeywords;
     * swapping them makes exact searches match nothing.
     */
    private static final String EXACT_KEYWORDS_COLUMN = "exact_keywords";
    private static final String EXACT_KEYWORDS_CAMEL_COLUMN = "exactKeywords";
    private static final String USER_ID_SNAKE_COLUMN = "user_id";
    private static final String USER_EMAIL_COLUMN = "user.email";
    private static final String AUTHOR_ID_COLUMN = "author.id";
    private static final String USER_ID_CAMEL_COLUMN = "userId";
    private static final String CATEGORY_ID_COLUMN = "category.id";
    private static final String DOWNLOAD_COUNT_COLUMN = "statistic.download_count";
    private static final String FAVOURITE_COUNT_COLUMN = "statistic.favorite_count";
    private static final String ERROR_REPORT_COLLECTION = "error_report";
    private static final String ERROR_LOG_COLLECTION = "error_log";
    private static final String USER_FAVOURITE_COLLECTION = "user_favourite";
    private static final String USER_REVIEW_COLLECTION = "user_review";
    private static final String USER_COMMENT_COLLECTION = "user_comment";
    private static final String USERCOMMENTS_COLUMN = "userComments";
    private static final String ADMINCOMMENTS_COLUMN = "adminComments";
    /**
     * COMMENT_TYPE, NOTIFICATION_TYPE, KEYWORD_TYPE and CATEGORY_TYPE_COLUMN all hold the field
     * name type. Only the collection each query targets tells them apart, so renaming the field in
     * one collection means changing just that constant.
     */
    private static final String COMMENT_TYPE = "type";
    private static final String CREATED_TIME_COLUMN = "created_time";
    private static final String CONFIG_COLLECTION = "config";
    private static final String KEY_COLUMN = "key";
    private static final String NOTIFICATION_COLLECTION = "notification";
    private static final String NOTIFICATION_TYPE = "type";
    private static final String COLLECTION_COLLECTION = "collection";
    private static final String PUBLIC_ACCESS_COLUMN = "publicAccess";
    private static final String PURCHASE_TOKEN_COLUMN = "purchaseToken";
    private static final String PARENT_CATEGORY_ID_COLUMN = "category.parent_id";
    private static final String NAME_COLUMN = "name";
    private static final String DESCRIPTION_COLUMN = "description";
    private static final String BOOK_SERIES_COLUMN = "bookSeries";
    private static final String TIME_COLUMN = "time";
    private static final String COLLECTION_ID_COLUMN = "collectionId";
    private static final String BOOK_ID_COLUMN = "bookId";
    private static final String KEYWORDS_COLUMN = "keywords";
    private static final String PARENT_ID_COLUMN = "parent_id";
    private static final String KEYWORD_TYPE = "type";
    private static final String COPYRIGHT_COLUMN = "copyright";
    private static final String ID_COLUMN = "id";

    private static final String EXPIRED_TIME_COLUMN = "expired_time";
    private static final String EXTRAS = "extras";

    private static final String CATEGORY_TYPE_COLUMN = "type";

    /**
     * Returns the default Firestore instance after applying settings whose local cache is a
     * PersistentCacheSettings built with defaults, which keeps the on-disk cache turned on. Every
     * method here calls this first, so these settings are reapplied on each call before any read
     * or write is issued.
     */
    private FirebaseFirestore getInstance() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        PersistentCacheSettings settings = PersistentCacheSettings.newBuilder()
                .build();
        FirebaseFirestoreSettings firebaseFirestoreSettings = new FirebaseFirestoreSettings.Builder()
                .setLocalCacheSettings(settings)
                .build();
        firestore.setFirestoreSettings(firebaseFirestoreSettings);
        return firestore;
    }

    @Override
    public void clearPersistence() {
        // Clears the local cache of the instance configured above. The Task from clearPersistence
        // is not awaited, so the catch only sees exceptions thrown while issuing the call; an
        // outcome reported through the Task itself is not observed here.
        try {
            FirebaseFirestore firestore = getInstance();
            firestore.clearPersistence();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public Optional<DocumentSnapshot> getDocumentSnapshot(String collection, String id) {
        // Generic single-document read by collection name and document id. Both a missing document
        // and any failure, such as a network error, come back as an empty Optional and nothing is
        // logged, so a caller cannot tell "absent" from "failed".
        try {
            FirebaseFirestore firestore = getInstance();
            DocumentSnapshot result = Tasks.await(firestore.collection(collection)
                    .document(id)
                    .get());
            if (!result.exists()) {
                return Optional.empty();
            }
            return Optional.of(result);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public void updateDocumentByFields(String collection, String id, Map<String, Object> map) throws ISearchException, IMaintenanceException {
        // Applies map as a partial update. Keys may be dotted paths into nested maps, for example
        // statistic.review_count. Firestore's update fails when the document does not exist, so
        // this never creates a document; that case arrives here as ISearchException.
        try {
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(collection)
                    .document(id)
                    .update(map));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public String getUserCommentCollectionName() {
        return USER_COMMENT_COLLECTION;
    }

    @Override
    public String getUserCollectionCollectionName() {
        return USER_COLLECTION_COLLECTION;
    }

    @Override
    public String getUserBackupCollectionName() {
        return USER_BACKUP_COLLECTION;
    }

    @Override
    public void upsertUserKeyword(String name, KeywordTypeEnum keywordType) throws ISearchException, IMaintenanceException {
        try {
            // The document id is DataUtils.MD5Hash of the keyword type's string form, an
            // underscore and the name. For example, type T with name abc hashes the string T_abc,
            // so a repeat call with the same pair reads back that same document, and the same name
            // under another type gets a separate document.
            String docId = DataUtils.MD5Hash(keywordType + "_" + name);
            UserKeyword data = new UserKeyword();
            data.setId(docId);
            data.setName(name);
            data.setType(keywordType);

            data.setTime(System.currentTimeMillis());
            // A new keyword starts at favorite count 1. searchUserKeywordMostStar ranks keywords
            // by this counter, and the increment branch below adds one on each repeat.
            CollectionStatistic statistic = new CollectionStatistic();
            statistic.setFavoriteCount(1L);
            statistic.setId(data.getId());
            data.setStatistic(statistic);

            FirebaseFirestore firestore = getInstance();
            Map<String, Object> map = JsonUtils.objectToMap(data);
            // The read decides between creating the document and bumping it. Without it, set would
            // reset an existing count to 1, and update alone would fail on a first sighting.
            DocumentSnapshot documentSnapshot = Tasks.await(firestore.collection(USER_KEYWORD_COLLECTION)
                    .document(data.getId())
                    .get());
            if (!documentSnapshot.exists()) {
                // First sighting: the whole mapped object is written, including name, type, time
                // and the statistic with count 1.
                Tasks.await(firestore.collection(USER_KEYWORD_COLLECTION)
                        .document(data.getId())
                        .set(map));
            } else {
                // Repeat sighting: the stored count is raised by one and time is refreshed to now,
                // which searchUserKeywordNewest orders by. These are two separate writes, so if
                // the second fails the count has already moved and the caller still receives
                // ISearchException.
                Tasks.await(firestore.collection(USER_KEYWORD_COLLECTION)
                        .document(docId)
                        .update(FAVOURITE_COUNT_COLUMN, FieldValue.increment(1)));
                Tasks.await(firestore.collection(USER_KEYWORD_COLLECTION)
                        .document(docId)
                        .update(TIME_COLUMN, data.getTime()));
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void upsertUserKeywordFailed(String name, KeywordTypeEnum keywordType, Map<String, Object> extras) throws ISearchException, IMaintenanceException {
        try {
            // Uses the same hashed id scheme as upsertUserKeyword, but writes to the
            // failed-keyword collection.
            String docId = DataUtils.MD5Hash(keywordType + "_" + name);
            UserKeywordFailed data = new UserKeywordFailed();
            data.setId(docId);
            data.setName(name);
            data.setType(keywordType);
            data.setExtras(extras);
            data.setTime(System.currentTimeMillis());
            FirebaseFirestore firestore = getInstance();
            Map<String, Object> map = JsonUtils.objectToMap(data);
            DocumentSnapshot documentSnapshot = Tasks.await(firestore.collection(USER_KEYWORD_FAILED_COLLECTION)
                    .document(data.getId())
                    .get());
            // Only the first report for a name and type pair is stored. Later calls find the
            // document and write nothing, so the extras and time kept are those of the first
            // failure and no counter tracks repeats.
            if (!documentSnapshot.exists()) {
                Tasks.await(firestore.collection(USER_KEYWORD_FAILED_COLLECTION)
                        .document(data.getId())
                        .set(map));
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void addUserCollection(UserCollection data) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            // The document id comes from data, so the caller must set it before calling; the same
            // id always targets the same collection document.
            Map<String, Object> map = JsonUtils.objectToMap(data);
            DocumentSnapshot documentSnapshot = Tasks.await(firestore.collection(USER_COLLECTION_COLLECTION)
                    .document(data.getId())
                    .get());
            // When the document is absent, the full mapped object is written, statistic included,
            // which seeds the counters that addCollectionStar later increments.
            if (!documentSnapshot.exists()) {
                Tasks.await(firestore.collection(USER_COLLECTION_COLLECTION)
                        .document(data.getId())
                        .set(map));
            } else {
                // When it exists, the statistic key is removed before merging. Counters stored on
                // the server are then not overwritten by the caller's possibly stale copy, while
                // every other field present in the map is updated.
                map.remove(STATISTIC);
                Tasks.await(firestore.collection(USER_COLLECTION_COLLECTION)
                        .document(data.getId())
                        .set(map, SetOptions.merge()));
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void deleteUserCollection(String id) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            // Deletes by document id, the same id addUserCollection wrote under.
            Tasks.await(firestore.collection(USER_COLLECTION_COLLECTION)
                    .document(id)
                    .delete());
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void addStar(String collection, String id, int addValue) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            // Generic counter bump for any collection and document. The read checks whether the
            // document exists before touching the counter.
            DocumentSnapshot documentSnapshot = Tasks.await(firestore.collection(collection)
                    .document(id)
                    .get());
            // Firestore's update fails on a missing document, so an empty document is created
            // first. The update below can then always run.
            if (!documentSnapshot.exists()) {
                Tasks.await(firestore.collection(collection)
                        .document(id)
                        .set(new HashMap<>()));
            }
            // The dotted path creates statistic.favorite_count when absent, and an increment on a
            // missing field starts from zero. For example, a new id with addValue 1 ends with
            // statistic.favorite_count equal to 1.
            Tasks.await(firestore.collection(collection)
                    .document(id)
                    .update(FAVOURITE_COUNT_COLUMN, FieldValue.increment(addValue)));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public long addStar(String id, long star, int addValue) throws ISearchException, IMaintenanceException {
        // Computes the value the caller should show: star plus addValue, floored at zero. Star 3
        // with addValue -1 returns 2; star 0 with addValue -1 returns 0. The floor applies only to
        // the returned number, and the stored book counter receives addValue unchanged through an
        // atomic increment. A missing book makes the update fail with ISearchException.
        star = star + addValue;
        if (star <= 0) {
            star = 0;
        }
        try {
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(BOOK_COLLECTION)
                    .document(id)
                    .update(FAVOURITE_COUNT_COLUMN, FieldValue.increment(addValue)));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return star;
    }

    @Override
    public void addBookCommentCount(String id, int addValue) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(BOOK_COLLECTION)
                    .document(id)
                    .update(REVIEW_COUNT_COLUMN, FieldValue.increment(addValue)));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public long addCollectionStar(String id, long star, int addValue) throws ISearchException, IMaintenanceException {
        // Same local floor as the book variant of addStar, applied to a user-collection document;
        // the returned number is for display, and the server counter is incremented by addValue as
        // given.
        star = star + addValue;
        if (star <= 0) {
            star = 0;
        }
        try {
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(USER_COLLECTION_COLLECTION)
                    .document(id)
                    .update(FAVOURITE_COUNT_COLUMN, FieldValue.increment(addValue)));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return star;
    }

    @Override
    public long addQuotationsStar(String id, long star, int addValue) throws ISearchException, IMaintenanceException {
        // Same pattern for quotations: star plus addValue, floored at zero, is returned, while the
        // quotation's statistic.favorite_count is incremented on the server.
        star = star + addValue;
        if (star <= 0) {
            star = 0;
        }
        try {
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(QUOTATIONS_COLLECTION)
                    .document(id)
                    .update(FAVOURITE_COUNT_COLUMN, FieldValue.increment(addValue)));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return star;
    }

    @Override
    public long addView(String id, long view, int addValue) throws ISearchException, IMaintenanceException {
        // Same pattern for views, but the counter is the book's statistic.download_count. For
        // example, view 10 with addValue 1 returns 11 and increments the stored count by 1.
        view = view + addValue;
        if (view <= 0) {
            view = 0;
        }
        try {
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(BOOK_COLLECTION)
                    .document(id)
                    .update(DOWNLOAD_COUNT_COLUMN, FieldValue.increment(addValue)));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return view;
    }

    @Override
    public void addError(ErrorReport data) throws ISearchException, IMaintenanceException {
        // add lets Firestore generate the document id, so the report's own id field is not the
        // document id. deleteError relies on this by searching the id field instead of addressing
        // a document directly.
        try {
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(ERROR_REPORT_COLLECTION)
                    .add(data));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void addErrorLog(ErrorLog data) throws ISearchException, IMaintenanceException {
        // Error logs are also added with generated ids; no method here reads or deletes them.
        try {
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(ERROR_LOG_COLLECTION)
                    .add(data));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void deleteError(String id) throws ISearchException, IMaintenanceException {
        // Finds the report whose stored id field equals id, because reports were created with
        // generated document ids.
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(ERROR_REPORT_COLLECTION)
                    .whereEqualTo(ID_COLUMN, id)
                    .limit(1)
                    .get());
            // At most one matching report is deleted because of limit 1, and no match completes
            // silently without an error.
            if (!querySnapshot.isEmpty()) {
                List<DocumentSnapshot> documents = querySnapshot.getDocuments();
                String docId = documents.get(0).getId();
                Tasks.await(firestore.collection(ERROR_REPORT_COLLECTION)
                        .document(docId)
                        .delete());
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public String addFavouriteBook(UserFavouriteBook data) throws ISearchException, IMaintenanceException {
        // Returns the generated document id. deleteFavouriteBook(String) and isFavouriteBook work
        // with that same id, so callers can keep it to remove the favourite later.
        try {
            FirebaseFirestore firestore = getInstance();
            DocumentReference documentReference = Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION)
                    .add(data));
            return documentReference.getId();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public long countFavouriteBook(String userId, String keyword, String bookType, String lang, String readingStatus) {
        long result = 0;
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                return 0;
            }
            FirebaseFirestore firestore = getInstance();
            // The filters mirror the searchFavouriteBook overload that takes bookType, lang and
            // readingStatus, so this count describes the same set of favourites that overload
            // pages through for the same arguments.
            Query query = firestore.collection(USER_FAVOURITE_COLLECTION);
            // condition
            query = query
                    .whereEqualTo(USER_ID_COLUMN, userId);
            if (StringUtils.isNotBlank(keyword)) {
                query = query
                        .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(keyword));
            }
            if (StringUtils.isNotBlank(bookType)) {
                query = query
                        .whereEqualTo(EXTRAS + "." + BOOK_TYPE_COLUMN_UPPER_CASE, bookType);
            }
            if (StringUtils.isNotBlank(lang)) {
                query = query
                        .whereEqualTo(EXTRAS + "." + LANG_COLUMN_UPPER_CASE, lang);
            }
            // Reading status ALL, or a blank value, means no status filter. Any other value must
            // equal the stored extras.READING_STATUS, which updateReadingStatusFavouriteBook
            // writes.
            if (StringUtils.isNotBlank(readingStatus) && !ReadingStatus.ALL.name().equals(readingStatus)) {
                query = query
                        .whereEqualTo(EXTRAS + "." + READING_STATUS_COLUMN_UPPER_CASE, readingStatus);
            }

            // A server-side count aggregation: it needs a network round trip, is not answered from
            // the local cache, and avoids downloading the matching documents.
            Task<AggregateQuerySnapshot> querySnapshot = query.count().get(AggregateSource.SERVER);
            AggregateQuerySnapshot aggregateQuerySnapshot = Tasks.await(querySnapshot);
            result = aggregateQuerySnapshot.getCount();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public String addFavouriteCollection(UserFavouriteCollection data) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            // Returns the generated id, which deleteFavouriteCollection and isFavouriteCollection
            // use to address this favourite.
            DocumentReference documentReference = Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION_COLLECTION)
                    .add(data));
            return documentReference.getId();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public String addFavouriteQuotations(UserFavouriteQuotations data) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            // Returns the generated id, which deleteFavouriteQuotations and isFavouriteQuotations
            // use to address this favourite.
            DocumentReference documentReference = Tasks.await(firestore.collection(USER_FAVOURITE_QUOTATIONS_COLLECTION)
                    .add(data));
            return documentReference.getId();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void deleteFavouriteBook(String id) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            // Deletes by the generated document id, as returned by addFavouriteBook or
            // isFavouriteBook.
            Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION)
                    .document(id)
                    .delete());
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void deleteFavouriteBook(String userId, String bookId) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();

            // Finds the favourite by owner (user.id) and bookId rather than by document id, for
            // callers that do not hold the generated id.
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION)
                    .whereEqualTo(USER_ID_COLUMN, userId)
                    .whereEqualTo(BOOK_ID_COLUMN, bookId)
                    .limit(1)
                    .get());
            // Only the first match is deleted, so if several favourites exist for the same user
            // and book, one call removes just one of them; no match is a silent no-op.
            if (!querySnapshot.isEmpty()) {
                List<DocumentSnapshot> documents = querySnapshot.getDocuments();
                String DocId = documents.get(0).getId();
                Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION)
                        .document(DocId)
                        .delete());
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void updateReadingStatusFavouriteBook(String userId, String bookId, String readingStatus) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();

            // Locates the favourite with the same user and book lookup as the delete above.
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION)
                    .whereEqualTo(USER_ID_COLUMN, userId)
                    .whereEqualTo(BOOK_ID_COLUMN, bookId)
                    .limit(1)
                    .get());
            if (!querySnapshot.isEmpty()) {
                List<DocumentSnapshot> documents = querySnapshot.getDocuments();
                String DocId = documents.get(0).getId();
                // Writes only extras.READING_STATUS through a dotted path, so the other extras
                // keys such as BOOK_TYPE and LANG stay as they are. No match means nothing is
                // written and no error is raised.
                Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION)
                        .document(DocId)
                        .update(EXTRAS + "." + READING_STATUS_COLUMN_UPPER_CASE, readingStatus));
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void deleteFavouriteCollection(String id) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            // Deletes a collection favourite by the generated id from addFavouriteCollection.
            Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION_COLLECTION)
                    .document(id)
                    .delete());
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void deleteFavouriteQuotations(String id) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            // Deletes a quotation favourite by the generated id from addFavouriteQuotations.
            Tasks.await(firestore.collection(USER_FAVOURITE_QUOTATIONS_COLLECTION)
                    .document(id)
                    .delete());
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public String addComment(Comment data) throws ISearchException, IMaintenanceException {
        try {
            // Stamps created time with the device clock before mapping, so any value the caller
            // set is replaced.
            data.setCreatedTime(System.currentTimeMillis());
            FirebaseFirestore firestore = getInstance();
            Map<String, Object> map = JsonUtils.objectToMap(data);
            // A merge under the comment's own id, so data must carry its id. Returning that id
            // lets callers address the same document for updates, stars, replies and deletion.
            Tasks.await(firestore.collection(USER_COMMENT_COLLECTION)
                    .document(data.getId())
                    .set(map, SetOptions.merge()));
            return data.getId();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public String updateComment(Comment data) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            // Drops statistic, adminComments and the created_time key before merging. Counters,
            // admin replies and the original creation time kept in the stored document therefore
            // survive an edit made from an older copy of the comment.
            Map<String, Object> map = JsonUtils.objectToMap(data);
            map.remove(STATISTIC);
            map.remove(ADMINCOMMENTS_COLUMN);
            map.remove(CREATED_TIME_COLUMN);
            Tasks.await(firestore.collection(USER_COMMENT_COLLECTION)
                    .document(data.getId())
                    .set(map, SetOptions.merge()));
            return data.getId();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void deleteComment(String id) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(USER_COMMENT_COLLECTION)
                    .document(id)
                    .delete());
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void addChildComment(String parentId, Comment data) throws ISearchException, IMaintenanceException {
        try {
            data.setCreatedTime(System.currentTimeMillis());
            FirebaseFirestore firestore = getInstance();
            // Child comments do not get their own documents. They live inside the parent's
            // userComments map under their own id, so id c7 is written at userComments.c7, and the
            // child also gets a created time set from the device clock.
            Map<String, Object> map = JsonUtils.objectToMap(data);
            String collection = USERCOMMENTS_COLUMN;
            // update fails when the parent does not exist. Writing the same child id twice
            // replaces the earlier entry entirely, because the whole map value at that path is
            // replaced.
            Tasks.await(firestore.collection(USER_COMMENT_COLLECTION)
                    .document(parentId)
                    .update(collection + "." + data.getId(), map));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void deleteChildComment(String parentId, String commentId) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            String collection = USERCOMMENTS_COLUMN;
            // FieldValue.delete removes just that one entry from the userComments map and leaves
            // sibling replies untouched.
            Tasks.await(firestore.collection(USER_COMMENT_COLLECTION)
                    .document(parentId)
                    .update(collection + "." + commentId, FieldValue.delete()));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public long addCommentStar(String id, long star, int addValue) throws ISearchException, IMaintenanceException {
        // Same local floor as addStar: star plus addValue, at least zero, is returned, and the
        // top-level comment's statistic.favorite_count is incremented by addValue.
        star = star + addValue;
        if (star <= 0) {
            star = 0;
        }
        try {
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(USER_COMMENT_COLLECTION)
                    .document(id)
                    .update(FAVOURITE_COUNT_COLUMN, FieldValue.increment(addValue)));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return star;
    }

    @Override
    public long addChildCommentStar(String parentId, String commentId, long star, int addValue) throws ISearchException, IMaintenanceException {
        // The counter lives inside the child's entry. For example, commentId c7 gives the path
        // userComments.c7.statistic.favorite_count on the parent document; the returned value is
        // star plus addValue floored at zero.
        star = star + addValue;
        if (star <= 0) {
            star = 0;
        }
        try {
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(USER_COMMENT_COLLECTION)
                    .document(parentId)
                    .update(USERCOMMENTS_COLUMN + "." + commentId + "." + FAVOURITE_COUNT_COLUMN, FieldValue.increment(addValue)));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return star;
    }

    @Override
    public long addCommentCount(String id, long count, int addValue) throws ISearchException, IMaintenanceException {
        // Returns count plus addValue floored at zero, e.g. count 4 with addValue 1 returns 5, and
        // increments the comment's statistic.review_count on the server.
        count = count + addValue;
        if (count <= 0) {
            count = 0;
        }
        try {
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(USER_COMMENT_COLLECTION)
                    .document(id)
                    .update(REVIEW_COUNT_COLUMN, FieldValue.increment(addValue)));
            // Refreshing time to now moves the comment to the front of the newest-first ordering
            // in searchComment and searchMyComment. This is a second, separate write after the
            // increment, so a failure here leaves the count changed but the time not.
            Tasks.await(firestore.collection(USER_COMMENT_COLLECTION)
                    .document(id)
                    .update(TIME_COLUMN, System.currentTimeMillis()));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return count;
    }

    @Override
    public List<Comment> getComment(List<String> ids) throws ISearchException, IMaintenanceException {
        List<Comment> result = new ArrayList<>();
        try {
            // Null or empty ids return an empty list without any query.
            if (CollectionUtils.isEmpty(ids)) {
                return result;
            }

            FirebaseFirestore firestore = getInstance();
            // The in filter matches the stored id field, and the limit equals the number of ids.
            // Firestore caps how many values an in filter accepts, so a longer list makes the
            // query fail, which the caller receives as ISearchException.
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(USER_COMMENT_COLLECTION)
                    .whereIn(ID_COLUMN, ids)
                    .limit(ids.size())
                    .get());
            // A document that fails to map is logged and skipped, so the result can be shorter
            // than ids. It follows the query's order rather than the order of ids.
            for (QueryDocumentSnapshot querySnapshotItem : querySnapshot) {
                try {
                    Comment dto = JsonUtils.mapToObject(querySnapshotItem.getData(), Comment.class);
                    result.add(dto);
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public String addReview(Review data) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            Map<String, Object> map = JsonUtils.objectToMap(data);
            Tasks.await(firestore.collection(USER_REVIEW_COLLECTION)
                    .document(data.getId())
                    .set(map, SetOptions.merge()));
            return data.getId();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public String updateReview(Review data) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            Map<String, Object> map = JsonUtils.objectToMap(data);
            map.remove(STATISTIC);
            map.remove(EXTRAS);
            Tasks.await(firestore.collection(USER_REVIEW_COLLECTION)
                    .document(data.getId())
                    .set(map, SetOptions.merge()));
            return data.getId();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void deleteReview(String id) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(USER_REVIEW_COLLECTION)
                    .document(id)
                    .delete());
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public List<Category> getCategories(List<String> ids) throws ISearchException, IMaintenanceException {
        List<Category> result = new ArrayList<>();
        try {
            if (CollectionUtils.isEmpty(ids)) {
                return result;
            }

            // Same in-filter lookup as getComment, applied to categories.
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(CATEGORY_COLLECTION)
                    .whereIn(ID_COLUMN, ids)
                    .limit(ids.size())
                    .get());
            // Unlike getComment there is no per-document catch here, so one category that fails to
            // map fails the whole call with ISearchException.
            for (QueryDocumentSnapshot querySnapshotItem : querySnapshot) {
                Category dto = JsonUtils.mapToObject(querySnapshotItem.getData(), Category.class);
                result.add(dto);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<Category> searchAllCategory(String query, int pageNo, int pageSize, DocumentSnapshot after, SearchMode search) throws ISearchException, IMaintenanceException {
        // Pages all categories by name. pageNo is only recorded in the returned Page; the position
        // comes solely from the after cursor.
        Page<Category> result = new Page<>(pageNo, pageSize);
        try {
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(CATEGORY_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(NAME_COLUMN, Query.Direction.ASCENDING)
                    .limit(pageSize);
            // after must be the last snapshot from the previous call with the same query and mode.
            // A null after starts at the first page.
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(query)) {
                // ALMOST matches a single normalize3 form of the text against the keywords array.
                // Any other mode, including null, uses array-contains-any on exact_keywords with
                // Arrays.asList of normalize2's result. Each combination of these filters with the
                // name ordering needs a matching composite index on the server, or the query
                // fails.
                if (search == SearchMode.ALMOST) {
                    firestoreQuery = firestoreQuery
                            .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));
                } else {
                    firestoreQuery = firestoreQuery
                            .whereArrayContainsAny(EXACT_KEYWORDS_COLUMN, Arrays.asList(Normalizer.normalize2(query)));
                }
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<Category> list = new ArrayList<>();
            // last ends as the final snapshot of this page, or null when the page is empty. The
            // caller passes it back as after for the next page.
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                Category dto = JsonUtils.mapToObject(dc.getData(), Category.class);
                list.add(dto);
            }
            // Rows and cursor are set together, so a caller sees either a complete page or an
            // ISearchException, never a partial one.
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<Category> searchCategory(String query, int pageNo, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        Page<Category> result = new Page<>(pageNo, pageSize);
        try {
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(CATEGORY_COLLECTION);
            // Lists top-level categories only. An equality filter on null matches documents whose
            // parent_id is stored as null, but not documents lacking the field. Results are
            // ordered by weight, then name, both ascending.
            firestoreQuery = firestoreQuery.orderBy(WEIGHT_COLUMN, Query.Direction.ASCENDING)
                    .orderBy(NAME_COLUMN, Query.Direction.ASCENDING)
                    .whereEqualTo(PARENT_ID_COLUMN, null)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(query)) {
                firestoreQuery = firestoreQuery
                        .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<Category> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                Category dto = JsonUtils.mapToObject(dc.getData(), Category.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<Category> searchCategoryByParent(String query, String parentId, int pageNo, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        // Lists children of one parent in weight-then-name order. A null parentId gives the same
        // results as searchCategory, since the filters are otherwise identical.
        Page<Category> result = new Page<>(pageNo, pageSize);
        try {
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(CATEGORY_COLLECTION);
            // condition
            firestoreQuery = firestoreQuery.orderBy(WEIGHT_COLUMN, Query.Direction.ASCENDING)
                    .orderBy(NAME_COLUMN, Query.Direction.ASCENDING)
                    .whereEqualTo(PARENT_ID_COLUMN, parentId)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(query)) {
                firestoreQuery = firestoreQuery
                        .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<Category> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                Category dto = JsonUtils.mapToObject(dc.getData(), Category.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<Category> searchCategoryByParentAndType(String query, String parentId, String type, String alphabet, int pageNo, int pageSize,
                                                        DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        Page<Category> result = new Page<>(pageNo, pageSize);
        try {

            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }

            FirebaseFirestore firestore = getInstance();
            // Besides parent, this query requires type to equal the given value. A null type
            // therefore restricts the results to categories whose type is stored as null, rather
            // than removing the filter.
            Query firestoreQuery = firestore.collection(CATEGORY_COLLECTION);
            // condition
            firestoreQuery = firestoreQuery.orderBy(WEIGHT_COLUMN, Query.Direction.ASCENDING)
                    .orderBy(NAME_COLUMN, Query.Direction.ASCENDING)
                    .whereEqualTo(PARENT_ID_COLUMN, parentId)
                    .whereEqualTo(CATEGORY_TYPE_COLUMN, type)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(query)) {
                firestoreQuery = firestoreQuery
                        .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));
            }
            // alphabet narrows the results to categories whose alphabet field equals it. A blank
            // value means no narrowing.
            if (StringUtils.isNotBlank(alphabet)) {
                firestoreQuery = firestoreQuery
                        .whereEqualTo(ALPHABET_COLUMN, alphabet);
            }

            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<Category> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                Category dto = JsonUtils.mapToObject(dc.getData(), Category.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public List<Author> getAuthors(List<String> ids) throws ISearchException, IMaintenanceException {
        List<Author> result = new ArrayList<>();
        try {
            // Null or empty ids return an empty list. Otherwise the lookup uses the same in filter
            // and size cap as getComment.
            if (CollectionUtils.isEmpty(ids)) {
                return result;
            }

            FirebaseFirestore firestore = getInstance();
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(AUTHOR_COLLECTION)
                    .whereIn(ID_COLUMN, ids)
                    .limit(ids.size())
                    .get());
            // There is no per-document catch here, so an author that fails to map fails the whole
            // call.
            for (QueryDocumentSnapshot querySnapshotItem : querySnapshot) {
                Author dto = JsonUtils.mapToObject(querySnapshotItem.getData(), Author.class);
                result.add(dto);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<Author> searchAuthor(String query, int pageNo, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        // Defaults the search mode to ALMOST, so the text is matched through normalize3 against
        // the keywords array.
        return searchAuthor(query, pageNo, pageSize, after, SearchMode.ALMOST);
    }

    @Override
    public Page<Author> searchAuthor(String query, int pageNo, int pageSize, DocumentSnapshot after, SearchMode search) throws ISearchException, IMaintenanceException {
        // Pages authors by name, with the same two keyword modes and the same cursor rules as
        // searchAllCategory.
        Page<Author> result = new Page<>(pageNo, pageSize);
        try {
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(AUTHOR_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(NAME_COLUMN, Query.Direction.ASCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(query)) {
                if (search == SearchMode.ALMOST) {
                    firestoreQuery = firestoreQuery
                            .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));
                } else {
                    firestoreQuery = firestoreQuery
                            .whereArrayContainsAny(EXACT_KEYWORDS_COLUMN, Arrays.asList(Normalizer.normalize2(query)));
                }
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<Author> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                Author dto = JsonUtils.mapToObject(dc.getData(), Author.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<Author> searchAuthorHavingDesc(int pageNo, int pageSize, AuthorSortType sortType, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        Page<Author> result = new Page<>(pageNo, pageSize);
        try {
            FirebaseFirestore firestore = getInstance();
            // The greater-than-empty-string filter keeps only authors whose description is a
            // non-empty string. Documents without the field are left out, as with any inequality
            // filter.
            Query firestoreQuery = firestore.collection(AUTHOR_COLLECTION)
                    .whereGreaterThan(DESCRIPTION_COLUMN, "");
            // favourite sorts by statistic.favorite_count, highest first. Any other sort type,
            // including null, sorts by name ascending.
            if (sortType == AuthorSortType.favourite) {
                firestoreQuery = firestoreQuery.orderBy(FAVOURITE_COUNT_COLUMN, Query.Direction.DESCENDING);
            } else {
                firestoreQuery = firestoreQuery.orderBy(NAME_COLUMN, Query.Direction.ASCENDING);
            }
            firestoreQuery = firestoreQuery.limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            QuerySnapshot querySnapshot = Tasks.await(firestoreQuery.get());
            List<Author> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                list.add(JsonUtils.mapToObject(dc.getData(), Author.class));
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<Book> searchBookMostStar(String query, String authorId, List<String> categoryIds, int pageNo, int pageSize, DocumentSnapshot after)
            throws ISearchException, IMaintenanceException {
        // Defaults bookType and lang to null, so neither filter applies, and uses ALMOST keyword
        // matching.
        return searchBookMostStar(query, authorId, categoryIds, null, null, pageNo, pageSize, after, SearchMode.ALMOST);
    }

    @Override
    public Page<Book> searchBookMostStar(String query, String authorId, List<String> categoryIds, String bookType, int pageNo, int pageSize, DocumentSnapshot after)
            throws ISearchException, IMaintenanceException {
        // Same as above but keeps bookType; lang stays unfiltered and matching stays ALMOST.
        return searchBookMostStar(query, authorId, categoryIds, bookType, null, pageNo, pageSize, after, SearchMode.ALMOST);
    }

    @Override
    public Page<Book> searchBookMostStar(String query, String authorId, List<String> categoryIds, String bookType, String lang, int pageNo, int pageSize, DocumentSnapshot after, SearchMode search)
            throws ISearchException, IMaintenanceException {
        // Returns the most-favourited books first. Each optional filter is added only when given:
        // authorId and lang when not blank, categoryIds when not empty, where a book matches if
        // any id is in its all_category_ids.
        Page<Book> result = new Page<>(pageNo, pageSize);
        try {
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(BOOK_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(FAVOURITE_COUNT_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(authorId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(AUTHOR_ID_COLUMN, authorId);
            }
            if (!CollectionUtils.isEmpty(categoryIds)) {
                firestoreQuery = firestoreQuery.whereArrayContainsAny(ALL_CATEGORY_ID_COLUMN, categoryIds);
            }
            // bookType is tested for null rather than blank, so an empty string adds a filter for
            // books whose book_type is empty.
            if (bookType != null) {
                firestoreQuery = firestoreQuery.whereEqualTo(BOOK_TYPE_COLUMN, bookType);
            }
            if (StringUtils.isNotBlank(lang)) {
                firestoreQuery = firestoreQuery.whereEqualTo(LANG_COLUMN, lang);
            }
            if (StringUtils.isNotBlank(query)) {
                if (search == SearchMode.ALMOST) {
                    firestoreQuery = firestoreQuery
                            .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));
                } else {
                    firestoreQuery = firestoreQuery
                            .whereArrayContainsAny(EXACT_KEYWORDS_COLUMN, Arrays.asList(Normalizer.normalize2(query)));
                }
            }
            String currentVersion = AppUtils.getVersion();
            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                firestoreQuery = firestoreQuery
                        .whereEqualTo(COPYRIGHT_COLUMN, true);
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<Book> list = new ArrayList<>();
            DocumentSnapshot last = null;
            // last advances only past documents that mapped. A malformed document is logged and
            // dropped, and if it ends the page, the next call starts just before it again.
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                try {
                    Book dto = JsonUtils.mapToObject(dc.getData(), Book.class);
                    list.add(dto);
                    last = dc;
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<Book> searchBookNewest(String query, String authorId, List<String> categoryIds, int pageNo, int pageSize, DocumentSnapshot after)
            throws ISearchException, IMaintenanceException {
        // Defaults bookType and lang to null and uses ALMOST matching, like the searchBookMostStar
        // overloads.
        return searchBookNewest(query, authorId, categoryIds, null, null, pageNo, pageSize, after, SearchMode.ALMOST);
    }

    @Override
    public Page<Book> searchBookNewest(String query, String authorId, List<String> categoryIds, String bookType, int pageNo, int pageSize, DocumentSnapshot after)
            throws ISearchException, IMaintenanceException {
        return searchBookNewest(query, authorId, categoryIds, bookType, null, pageNo, pageSize, after, SearchMode.ALMOST);
    }

    @Override
    public Page<Book> searchBookNewest(String query, String authorId, List<String> categoryIds, String bookType, String lang, int pageNo, int pageSize, DocumentSnapshot after, SearchMode search)
            throws ISearchException, IMaintenanceException {
        Page<Book> result = new Page<>(pageNo, pageSize);
        try {
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(BOOK_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(authorId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(AUTHOR_ID_COLUMN, authorId);
            }
            if (!CollectionUtils.isEmpty(categoryIds)) {
                firestoreQuery = firestoreQuery.whereArrayContainsAny(ALL_CATEGORY_ID_COLUMN, categoryIds);
            }
            if (bookType != null) {
                firestoreQuery = firestoreQuery.whereEqualTo(BOOK_TYPE_COLUMN, bookType);
            }
            if (StringUtils.isNotBlank(lang)) {
                firestoreQuery = firestoreQuery.whereEqualTo(LANG_COLUMN, lang);
            }
            if (StringUtils.isNotBlank(query)) {
                if (search == SearchMode.ALMOST) {
                    firestoreQuery = firestoreQuery
                            .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));
                } else {
                    firestoreQuery = firestoreQuery
                            .whereArrayContainsAny(EXACT_KEYWORDS_COLUMN, Arrays.asList(Normalizer.normalize2(query)));
                }
            }
            String currentVersion = AppUtils.getVersion();
            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                firestoreQuery = firestoreQuery
                        .whereEqualTo(COPYRIGHT_COLUMN, true);
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<Book> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                try {
                    Book dto = JsonUtils.mapToObject(dc.getData(), Book.class);
                    list.add(dto);
                    last = dc;
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    /**
     * Picks a daily anchor book. The current time is formatted with Const.YYYYMMDD, parsed as a
     * number and reduced modulo DOC_SIZE_BASE, giving a value from 0 to 5999 that is the same for
     * every call within one formatted day.
     */
    private DocumentSnapshot getRandomDoc(String authorId, String categoryId) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            String todayNumber = DateTimeUtils.formatTime(System.currentTimeMillis(), Const.YYYYMMDD);
            long scalar = Long.parseLong(todayNumber) % DOC_SIZE_BASE;
            Query firestoreQuery = firestore.collection(BOOK_COLLECTION)
                    .orderBy(TIME_COLUMN, Query.Direction.ASCENDING)
                    .startAt(scalar).limit(1);
            if (StringUtils.isNotBlank(authorId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(AUTHOR_ID_COLUMN, authorId);
            }
            if (StringUtils.isNotBlank(categoryId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(CATEGORY_ID_COLUMN, categoryId);
            }
            String currentVersion = AppUtils.getVersion();
            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                firestoreQuery = firestoreQuery
                        .whereEqualTo(COPYRIGHT_COLUMN, true);
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);

            // An empty result makes get(0) throw. That becomes ISearchException, so randomBooks
            // fails instead of returning an empty list when no book qualifies.
            return querySnapshot.getDocuments().get(0);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }

    }

    @Override
    public List<Book> randomBooks(String authorId, String categoryId, int size) throws ISearchException, IMaintenanceException {
        List<Book> result = new ArrayList<>();
        try {
            // The anchor is computed first, and its failure ends the call, because the page below
            // starts from it.
            DocumentSnapshot after = getRandomDoc(authorId, categoryId);

            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(BOOK_COLLECTION);
            // startAt includes the anchor itself, and up to size books are read from there. With
            // no explicit orderBy, the cursor and the results follow Firestore's default ordering
            // by document id; the anchor was chosen by time, but the books after it are those
            // following it by id.
            firestoreQuery = firestoreQuery
                    .startAt(after).limit(size);
            if (StringUtils.isNotBlank(authorId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(AUTHOR_ID_COLUMN, authorId);
            }
            if (StringUtils.isNotBlank(categoryId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(CATEGORY_ID_COLUMN, categoryId);
            }
            String currentVersion = AppUtils.getVersion();
            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                firestoreQuery = firestoreQuery
                        .whereEqualTo(COPYRIGHT_COLUMN, true);
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                try {
                    Book dto = JsonUtils.mapToObject(dc.getData(), Book.class);
                    result.add(dto);
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<Collection> searchCollection(int pageNo, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        Page<Collection> result = new Page<>(pageNo, pageSize);
        try {

            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }


            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(COLLECTION_COLLECTION);
            // A descending weight order; the after cursor must come from a previous call of this
            // same method.
            firestoreQuery = firestoreQuery.orderBy(WEIGHT_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<Collection> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                Collection dto = JsonUtils.mapToObject(dc.getData(), Collection.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public List<Book> getBooks(List<String> ids) throws ISearchException, IMaintenanceException {
        List<Book> result = new ArrayList<>();
        try {
            // Null or empty ids return an empty list before any query.
            if (CollectionUtils.isEmpty(ids)) {
                return result;
            }

            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(BOOK_COLLECTION)
                    .whereIn(ID_COLUMN, ids)
                    .limit(ids.size());

            String currentVersion = AppUtils.getVersion();
            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                firestoreQuery = firestoreQuery
                        .whereEqualTo(COPYRIGHT_COLUMN, true);
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                try {
                    Book dto = JsonUtils.mapToObject(dc.getData(), Book.class);
                    result.add(dto);
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public List<Review> getReviews(List<String> ids) throws ISearchException, IMaintenanceException {
        List<Review> result = new ArrayList<>();
        try {
            // Null or empty ids return an empty list. Reviews that fail to map are skipped one by
            // one without failing the call.
            if (CollectionUtils.isEmpty(ids)) {
                return result;
            }

            FirebaseFirestore firestore = getInstance();
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(USER_REVIEW_COLLECTION)
                    .whereIn(ID_COLUMN, ids)
                    .limit(ids.size())
                    .get());
            // A per-document catch keeps one malformed review from discarding the rest.
            for (QueryDocumentSnapshot querySnapshotItem : querySnapshot) {
                try {
                    Review dto = JsonUtils.mapToObject(querySnapshotItem.getData(), Review.class);
                    result.add(dto);
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public List<UserCollection> getCollections(List<String> ids) throws ISearchException, IMaintenanceException {
        List<UserCollection> result = new ArrayList<>();
        try {
            // Null or empty ids return an empty list. Any user collection that fails to map fails
            // the whole call, since there is no per-document catch.
            if (CollectionUtils.isEmpty(ids)) {
                return result;
            }
            FirebaseFirestore firestore = getInstance();

            Query firestoreQuery = firestore.collection(USER_COLLECTION_COLLECTION)
                    .whereIn(ID_COLUMN, ids)
                    .limit(ids.size());

            QuerySnapshot querySnapshot = Tasks.await(firestoreQuery.get());
            for (QueryDocumentSnapshot querySnapshotItem : querySnapshot) {
                UserCollection dto = JsonUtils.mapToObject(querySnapshotItem.getData(), UserCollection.class);
                result.add(dto);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public List<Quotations> getQuotations(List<String> ids) throws ISearchException, IMaintenanceException {
        List<Quotations> result = new ArrayList<>();
        try {
            // Null or empty ids return an empty list. Any quotation that fails to map fails the
            // whole call.
            if (CollectionUtils.isEmpty(ids)) {
                return result;
            }
            FirebaseFirestore firestore = getInstance();

            Query firestoreQuery = firestore.collection(QUOTATIONS_COLLECTION)
                    .whereIn(ID_COLUMN, ids)
                    .limit(ids.size());

            QuerySnapshot querySnapshot = Tasks.await(firestoreQuery.get());
            for (QueryDocumentSnapshot querySnapshotItem : querySnapshot) {
                Quotations dto = JsonUtils.mapToObject(querySnapshotItem.getData(), Quotations.class);
                result.add(dto);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<UserFavouriteBook> searchFavouriteBook(String query, String userId, int pageNo, int pageSize, DocumentSnapshot after)
            throws ISearchException, IMaintenanceException {
        Page<UserFavouriteBook> result = new Page<>(pageNo, pageSize);
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }

            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(USER_FAVOURITE_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            // A blank userId drops the owner filter, so the query then spans every user's
            // favourites.
            if (StringUtils.isNotBlank(userId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(USER_ID_COLUMN, userId);
            }
            if (StringUtils.isNotBlank(query)) {
                firestoreQuery = firestoreQuery
                        .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));

            }

            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<UserFavouriteBook> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                UserFavouriteBook dto = JsonUtils.mapToObject(dc.getData(), UserFavouriteBook.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<UserFavouriteBook> searchFavouriteBook(String query, String userId, String bookType, String lang, String readingStatus, boolean desc,
                                                       int pageNo, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        // desc true lists newest first and false oldest first. An after cursor is valid only with
        // the same direction and filters as the call that produced it.
        Page<UserFavouriteBook> result = new Page<>(pageNo, pageSize);
        try {
            String currentVersion = AppUtils.getVersion();
            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(USER_FAVOURITE_COLLECTION);
            // The filter set below matches countFavouriteBook, so the count and these pages
            // describe the same favourites.
            firestoreQuery = firestoreQuery.orderBy(TIME_COLUMN, desc ? Query.Direction.DESCENDING : Query.Direction.ASCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(userId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(USER_ID_COLUMN, userId);
            }
            if (StringUtils.isNotBlank(query)) {
                firestoreQuery = firestoreQuery
                        .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));
            }
            if (StringUtils.isNotBlank(bookType)) {
                firestoreQuery = firestoreQuery
                        .whereEqualTo(EXTRAS + "." + BOOK_TYPE_COLUMN_UPPER_CASE, bookType);
            }
            if (StringUtils.isNotBlank(lang)) {
                firestoreQuery = firestoreQuery
                        .whereEqualTo(EXTRAS + "." + LANG_COLUMN_UPPER_CASE, lang);
            }

            // As in countFavouriteBook, reading status ALL or blank means no filter on
            // extras.READING_STATUS.
            if (StringUtils.isNotBlank(readingStatus) && !ReadingStatus.ALL.name().equals(readingStatus)) {
                firestoreQuery = firestoreQuery
                        .whereEqualTo(EXTRAS + "." + READING_STATUS_COLUMN_UPPER_CASE, readingStatus);
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<UserFavouriteBook> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                UserFavouriteBook dto = JsonUtils.mapToObject(dc.getData(), UserFavouriteBook.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<UserCollection> searchUserCollectionNewest(String query, String userId, PublicAccessEnum publicAccess, int pageNo, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        // Defaults to ALMOST matching; the most-star overload below does the same.
        return searchUserCollectionNewest(query, userId, publicAccess, pageNo, pageSize, after, SearchMode.ALMOST);
    }

    @Override
    public Page<UserCollection> searchUserCollectionMostStar(String query, String userId, PublicAccessEnum publicAccess, int pageNo, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        return searchUserCollectionMostStar(query, userId, publicAccess, pageNo, pageSize, after, SearchMode.ALMOST);
    }

    @Override
    public Page<UserFavouriteCollection> searchFavouriteCollection(String query, String userId, int pageNo, int pageSize, DocumentSnapshot after)
            throws ISearchException, IMaintenanceException {
        Page<UserFavouriteCollection> result = new Page<>(pageNo, pageSize);
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }


            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(USER_FAVOURITE_COLLECTION_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(userId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(USER_ID_COLUMN, userId);
            }
            if (StringUtils.isNotBlank(query)) {
                firestoreQuery = firestoreQuery
                        .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<UserFavouriteCollection> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                UserFavouriteCollection dto = JsonUtils.mapToObject(dc.getData(), UserFavouriteCollection.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<UserFavouriteQuotations> searchFavouriteQuotations(String query, String userId, int pageNo, int pageSize, DocumentSnapshot after)
            throws ISearchException, IMaintenanceException {
        Page<UserFavouriteQuotations> result = new Page<>(pageNo, pageSize);
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(USER_FAVOURITE_QUOTATIONS_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(userId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(USER_ID_COLUMN, userId);
            }
            if (StringUtils.isNotBlank(query)) {
                firestoreQuery = firestoreQuery
                        .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<UserFavouriteQuotations> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                UserFavouriteQuotations dto = JsonUtils.mapToObject(dc.getData(), UserFavouriteQuotations.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<UserCollection> searchUserCollectionNewest(String query, String userId, PublicAccessEnum publicAccess, int pageNo, int pageSize, DocumentSnapshot after, SearchMode search) throws ISearchException, IMaintenanceException {
        // Lists user collections newest first, with an optional owner, access level and keyword.
        Page<UserCollection> result = new Page<>(pageNo, pageSize);
        try {

            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }


            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(USER_COLLECTION_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(userId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(USER_ID_COLUMN, userId);
            }
            // When given, publicAccess must equal the stored publicAccess field. null lists
            // collections of every access level.
            if (publicAccess != null) {
                firestoreQuery = firestoreQuery
                        .whereEqualTo(PUBLIC_ACCESS_COLUMN, publicAccess);
            }
            if (StringUtils.isNotBlank(query)) {
                if (search == SearchMode.ALMOST) {
                    firestoreQuery = firestoreQuery
                            .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));
                } else {
                    // Exact mode here queries exactKeywords, the camel-case array used on
                    // user-collection documents, not exact_keywords.
                    firestoreQuery = firestoreQuery
                            .whereArrayContainsAny(EXACT_KEYWORDS_CAMEL_COLUMN, Arrays.asList(Normalizer.normalize2(query)));
                }
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<UserCollection> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                UserCollection dto = JsonUtils.mapToObject(dc.getData(), UserCollection.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<UserCollection> searchUserCollectionMostStar(String query, String userId, PublicAccessEnum publicAccess, int pageNo, int pageSize, DocumentSnapshot after, SearchMode search) throws ISearchException, IMaintenanceException {
        // Ranks user collections by statistic.favorite_count, the counter addCollectionStar
        // increments, using the same filters as the newest variant.
        Page<UserCollection> result = new Page<>(pageNo, pageSize);
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }


            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(USER_COLLECTION_COLLECTION);
            // Documents without statistic.favorite_count do not appear, since Firestore omits
            // documents that lack the field used in orderBy.
            firestoreQuery = firestoreQuery.orderBy(FAVOURITE_COUNT_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(userId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(USER_ID_COLUMN, userId);
            }
            if (publicAccess != null) {
                firestoreQuery = firestoreQuery
                        .whereEqualTo(PUBLIC_ACCESS_COLUMN, publicAccess);
            }
            if (StringUtils.isNotBlank(query)) {
                if (search == SearchMode.ALMOST) {
                    firestoreQuery = firestoreQuery
                            .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));
                } else {
                    firestoreQuery = firestoreQuery
                            .whereArrayContainsAny(EXACT_KEYWORDS_CAMEL_COLUMN, Arrays.asList(Normalizer.normalize2(query)));
                }
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<UserCollection> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                UserCollection dto = JsonUtils.mapToObject(dc.getData(), UserCollection.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<UserCollection> searchMyUserCollection(String userId, int pageSize) throws ISearchException, IMaintenanceException {
        // Returns only the first page: there is no after parameter, and the Page is created with
        // pageNo 0. last is still set, but this method cannot take it back.
        Page<UserCollection> result = new Page<>(0, pageSize);
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(USER_COLLECTION_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (StringUtils.isNotBlank(userId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(USER_ID_COLUMN, userId);
            }

            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<UserCollection> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                UserCollection dto = JsonUtils.mapToObject(dc.getData(), UserCollection.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<UserKeyword> searchUserKeywordMostStar(int pageNo, int pageSize, KeywordTypeEnum keywordTypeEnum, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        Page<UserKeyword> result = new Page<>(pageNo, pageSize);
        try {

            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }


            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(USER_KEYWORD_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(FAVOURITE_COUNT_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            // The type field is compared with keywordTypeEnum.name(). A null type lists keywords
            // of every type.
            if (keywordTypeEnum != null) {
                firestoreQuery = firestoreQuery.whereEqualTo(KEYWORD_TYPE, keywordTypeEnum.name());
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<UserKeyword> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                UserKeyword dto = JsonUtils.mapToObject(dc.getData(), UserKeyword.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<UserKeyword> searchUserKeywordNewest(int pageNo, int pageSize, KeywordTypeEnum keywordTypeEnum, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        // Orders keywords by time, which upsertUserKeyword sets on creation and refreshes on every
        // repeat, so recently searched keywords come first.
        Page<UserKeyword> result = new Page<>(pageNo, pageSize);
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(USER_KEYWORD_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (keywordTypeEnum != null) {
                firestoreQuery = firestoreQuery.whereEqualTo(KEYWORD_TYPE, keywordTypeEnum.name());
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<UserKeyword> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                UserKeyword dto = JsonUtils.mapToObject(dc.getData(), UserKeyword.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public String isFavouriteBook(String bookId, String userId) throws ISearchException, IMaintenanceException {
        // Returns the favourite's generated document id, which deleteFavouriteBook(String)
        // accepts, or null when the user has not saved the book.
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION)
                    .whereEqualTo(USER_ID_COLUMN, userId)
                    .whereEqualTo(BOOK_ID_COLUMN, bookId)
                    .limit(1)
                    .get());
            List<DocumentSnapshot> documents = querySnapshot.getDocuments();
            if (CollectionUtils.isEmpty(documents)) {
                return null;
            }
            return documents.get(0).getId();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public String isFavouriteCollection(String collectionId, String userId) throws ISearchException, IMaintenanceException {
        // Returns the generated id of the collection favourite for this user, or null when there
        // is none.
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION_COLLECTION)
                    .whereEqualTo(USER_ID_COLUMN, userId)
                    .whereEqualTo(COLLECTION_ID_COLUMN, collectionId)
                    .limit(1)
                    .get());
            List<DocumentSnapshot> documents = querySnapshot.getDocuments();
            if (CollectionUtils.isEmpty(documents)) {
                return null;
            }
            return documents.get(0).getId();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public String isFavouriteQuotations(String quotationsId, String userId) throws ISearchException, IMaintenanceException {
        // Returns the generated id of the quotation favourite for this user, or null when there is
        // none.
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(USER_FAVOURITE_QUOTATIONS_COLLECTION)
                    .whereEqualTo(USER_ID_COLUMN, userId)
                    .whereEqualTo(QUOTATIONS_ID_COLUMN, quotationsId)
                    .limit(1)
                    .get());
            List<DocumentSnapshot> documents = querySnapshot.getDocuments();
            if (CollectionUtils.isEmpty(documents)) {
                return null;
            }
            return documents.get(0).getId();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public Page<Book> searchTop(String collection, int pageNo, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        Page<Book> result = new Page<>(pageNo, pageSize);
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }

            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(collection);
            firestoreQuery = firestoreQuery.orderBy(FAVOURITE_COUNT_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<Book> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                // Builds skeleton books. Only the id, taken from the document id, and the favorite
                // count are filled, so callers need a separate read for any other book data.
                Book dto = new Book();
                dto.setId(dc.getId());
                BookStatistic statistic = new BookStatistic();
                // getLong reads the nested counter through the dotted path and gives null when the
                // field is missing.
                statistic.setFavoriteCount(dc.getLong(FAVOURITE_COUNT_COLUMN));
                dto.setStatistic(statistic);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<Book> searchBookSeries(String bookSeries, int pageNo, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        // Lists books of one series in ascending time order. There is no per-document catch, so
        // one unmappable book fails the call.
        Page<Book> result = new Page<>(pageNo, pageSize);
        try {
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(BOOK_COLLECTION)
                    .whereEqualTo(BOOK_SERIES_COLUMN, bookSeries)
                    .orderBy(TIME_COLUMN, Query.Direction.ASCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                firestoreQuery = firestoreQuery.whereEqualTo(COPYRIGHT_COLUMN, true);
            }
            QuerySnapshot querySnapshot = Tasks.await(firestoreQuery.get());
            List<Book> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                list.add(JsonUtils.mapToObject(dc.getData(), Book.class));
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<Comment> searchComment(String bookId, String userId, PublicAccessEnum publicAccess, String type, int pageNo, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        // Defaults desc to true.
        return searchComment(bookId, userId, publicAccess, type, true, pageNo, pageSize, after);
    }

    @Override
    public Page<Comment> searchComment(String bookId, String userId, PublicAccessEnum publicAccess, String type, boolean desc, int pageNo, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        Page<Comment> result = new Page<>(pageNo, pageSize);
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(USER_COMMENT_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(TIME_COLUMN, desc ? Query.Direction.DESCENDING : Query.Direction.ASCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(bookId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(BOOK_ID_COLUMN, bookId);
            }
            if (StringUtils.isNotBlank(userId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(USER_ID_COLUMN, userId);
            }
            if (StringUtils.isNotBlank(type)) {
                firestoreQuery = firestoreQuery.whereEqualTo(COMMENT_TYPE, type);
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<Comment> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                Comment dto = JsonUtils.mapToObject(dc.getData(), Comment.class);

                // publicAccess is applied after the read, not in the query. A comment is dropped
                // only when it has a publicAccess that differs from the requested one, and
                // comments without one are kept. A page can therefore hold fewer than pageSize
                // rows: 10 read with 3 mismatches gives 7.
                if (publicAccess != null) {
                    if (dto.getPublicAccess() != null && !publicAccess.equals(dto.getPublicAccess())) {
                        continue;
                    }
                    list.add(dto);
                } else {
                    list.add(dto);
                }
                // last advances only past kept comments. When a page ends with dropped ones, the
                // next call starts right after the last kept comment and reads those dropped ones
                // again before moving on.
                last = dc;
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<Comment> searchMyComment(String userId, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        // Lists one user's comments newest first; a blank userId lists everyone's. The Page
        // records pageNo 0 whatever after is.
        Page<Comment> result = new Page<>(0, pageSize);
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(USER_COMMENT_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(userId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(USER_ID_COLUMN, userId);
            }

            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<Comment> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                Comment dto = JsonUtils.mapToObject(dc.getData(), Comment.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Config getConfig(String key) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(CONFIG_COLLECTION)
                    .whereEqualTo(KEY_COLUMN, key)
                    .limit(1)
                    .get());
            // With limit 1 the loop runs at most once; it leaves dto null on an empty result.
            Config dto = null;
            for (QueryDocumentSnapshot querySnapshotItem : querySnapshot) {
                dto = JsonUtils.mapToObject(querySnapshotItem.getData(), Config.class);
            }
            return dto;
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public Page<Notification> searchNotification(NotificationTypeEnum type, List<String> userIds, int pageNo, int pageSize, DocumentSnapshot after)
            throws ISearchException, IMaintenanceException {
        // Lists notifications newest first by created_time, with optional type and recipient
        // filters.
        Page<Notification> result = new Page<>(pageNo, pageSize);
        try {

            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }



            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(NOTIFICATION_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(CREATED_TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (type != null) {
                firestoreQuery = firestoreQuery.whereEqualTo(NOTIFICATION_TYPE, type.name());
            }
            // When userIds is not empty, user_id must be one of them; the in filter has the same
            // size cap as the id lookups.
            if (!CollectionUtils.isEmpty(userIds)) {
                firestoreQuery = firestoreQuery.whereIn(USER_ID_SNAKE_COLUMN, userIds);
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<Notification> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                Notification dto = JsonUtils.mapToObject(dc.getData(), Notification.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public UnreadNotification countUnreadNotification(long createdTime) {
        // This method never throws. Any failure is logged and the UnreadNotification is returned
        // with whatever had been set, which is none of the counts when the failure comes before
        // the setters.
        UnreadNotification unread = new UnreadNotification();
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                return unread;
            }


            FirebaseFirestore firestore = getInstance();
            // Counts system notifications for everyone, using created_time strictly greater than
            // createdTime. With createdTime 1000, a notification stamped 1000 is treated as read
            // and one stamped 1001 is counted.
            long countSystem = Tasks.await(firestore.collection(NOTIFICATION_COLLECTION)
                            .whereEqualTo(NOTIFICATION_TYPE, NotificationTypeEnum.system)
                            .whereGreaterThan(CREATED_TIME_COLUMN, createdTime)
                            .count()
                            .get(AggregateSource.SERVER))
                    .getCount();
            long countUser = 0;
            // User notifications are counted only when someone is signed in, and only those
            // addressed to that user's id; otherwise countUser stays zero.
            if (UserService.getInstance().getCurrentUser() != null) {
                countUser = Tasks.await(firestore.collection(NOTIFICATION_COLLECTION)
                                .whereEqualTo(NOTIFICATION_TYPE, NotificationTypeEnum.user)
                                .whereEqualTo(USER_ID_SNAKE_COLUMN, UserService.getInstance().getCurrentUser().getId())
                                .whereGreaterThan(CREATED_TIME_COLUMN, createdTime)
                                .count()
                                .get(AggregateSource.SERVER))
                        .getCount();
            }
            unread.setCountSystem(countSystem);
            unread.setCountUser(countUser);
            // The total is the sum of both counts: 2 system and 3 user give 5.
            unread.setCount(countSystem + countUser);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
        return unread;
    }

    @Override
    public Page<ErrorReport> searchErrorReport(String userId, int pageNo, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        Page<ErrorReport> result = new Page<>(pageNo, pageSize);
        try {

            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }


            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(ERROR_REPORT_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            // The owner filter applies whenever userId is not null. An empty string therefore
            // filters for reports with an empty user.id instead of listing all.
            if (userId != null) {
                firestoreQuery = firestoreQuery.whereEqualTo(USER_ID_COLUMN, userId);
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<ErrorReport> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                ErrorReport dto = JsonUtils.mapToObject(dc.getData(), ErrorReport.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public List<ErrorReport> getErrorReport(List<String> ids) throws ISearchException, IMaintenanceException {
        List<ErrorReport> result = new ArrayList<>();
        try {
            // Null or empty ids return an empty list. Reports that fail to map are skipped one by
            // one.
            if (CollectionUtils.isEmpty(ids)) {
                return result;
            }

            FirebaseFirestore firestore = getInstance();
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(ERROR_REPORT_COLLECTION)
                    .whereIn(ID_COLUMN, ids)
                    .limit(ids.size())
                    .get());
            for (QueryDocumentSnapshot querySnapshotItem : querySnapshot) {
                try {
                    ErrorReport dto = JsonUtils.mapToObject(querySnapshotItem.getData(), ErrorReport.class);
                    result.add(dto);
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<Quotations> searchQuotationsNewest(String query, String authorId, List<String> categoryIds, String bookType, String lang, int pageNo, int pageSize, DocumentSnapshot after, SearchMode search) throws ISearchException, IMaintenanceException {
        Page<Quotations> result = new Page<>(pageNo, pageSize);
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(QUOTATIONS_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(authorId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(AUTHOR_ID_COLUMN, authorId);
            }
            if (!CollectionUtils.isEmpty(categoryIds)) {
                firestoreQuery = firestoreQuery.whereArrayContainsAny(ALL_CATEGORY_ID_COLUMN, categoryIds);
            }
            // Here bookType is skipped when blank, whereas searchQuotationsMostStar skips it only
            // when null.
            if (StringUtils.isNotBlank(bookType)) {
                firestoreQuery = firestoreQuery.whereEqualTo(BOOK_TYPE_COLUMN, bookType);
            }
            if (StringUtils.isNotBlank(lang)) {
                firestoreQuery = firestoreQuery.whereEqualTo(LANG_COLUMN, lang);
            }
            if (StringUtils.isNotBlank(query)) {
                if (search == SearchMode.ALMOST) {
                    firestoreQuery = firestoreQuery
                            .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));
                } else {
                    firestoreQuery = firestoreQuery
                            .whereArrayContainsAny(EXACT_KEYWORDS_COLUMN, Arrays.asList(Normalizer.normalize2(query)));
                }
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<Quotations> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                try {
                    Quotations dto = JsonUtils.mapToObject(dc.getData(), Quotations.class);
                    list.add(dto);
                    last = dc;
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<Quotations> searchQuotationsMostStar(String query, String authorId, List<String> categoryIds, String bookType, String lang, int pageNo, int pageSize, DocumentSnapshot after, SearchMode search) throws ISearchException, IMaintenanceException {
        // Ranks quotations by favorite count, using the same filters and keyword modes as
        // searchQuotationsNewest.
        Page<Quotations> result = new Page<>(pageNo, pageSize);
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }


            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(QUOTATIONS_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(FAVOURITE_COUNT_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(authorId)) {
                firestoreQuery = firestoreQuery.whereEqualTo(AUTHOR_ID_COLUMN, authorId);
            }
            if (!CollectionUtils.isEmpty(categoryIds)) {
                firestoreQuery = firestoreQuery.whereArrayContainsAny(ALL_CATEGORY_ID_COLUMN, categoryIds);
            }
            // A null check, so an empty bookType still filters for an empty book_type in this
            // variant.
            if (bookType != null) {
                firestoreQuery = firestoreQuery.whereEqualTo(BOOK_TYPE_COLUMN, bookType);
            }
            if (StringUtils.isNotBlank(lang)) {
                firestoreQuery = firestoreQuery.whereEqualTo(LANG_COLUMN, lang);
            }
            if (StringUtils.isNotBlank(query)) {
                if (search == SearchMode.ALMOST) {
                    firestoreQuery = firestoreQuery
                            .whereArrayContains(KEYWORDS_COLUMN, Normalizer.normalize3(query));
                } else {
                    firestoreQuery = firestoreQuery
                            .whereArrayContainsAny(EXACT_KEYWORDS_COLUMN, Arrays.asList(Normalizer.normalize2(query)));
                }
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<Quotations> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                try {
                    Quotations dto = JsonUtils.mapToObject(dc.getData(), Quotations.class);
                    list.add(dto);
                    last = dc;
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<QuotationsAlphabet> searchQuotationsAlphabet(int pageNo, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        // Lists alphabet entries in name order. Rows that fail to map are skipped and do not move
        // the cursor.
        Page<QuotationsAlphabet> result = new Page<>(pageNo, pageSize);
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(QUOTATIONS_ALPHABET_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(NAME_COLUMN, Query.Direction.ASCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<QuotationsAlphabet> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                try {
                    QuotationsAlphabet dto = JsonUtils.mapToObject(dc.getData(), QuotationsAlphabet.class);
                    list.add(dto);
                    last = dc;
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public Page<ExtendBookConfig> searchExtendBookConfig(int pageNo, int pageSize, int minWeight, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        Page<ExtendBookConfig> result = new Page<>(pageNo, pageSize);
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(EXTEND_BOOK_CONFIG_COLLECTION);
            // Only entries with weight at least minWeight are kept, in ascending weight. For
            // example, minWeight 2 skips weights 0 and 1 and starts with 2.
            firestoreQuery = firestoreQuery
                    .whereGreaterThanOrEqualTo(WEIGHT_COLUMN, minWeight)
                    .orderBy(WEIGHT_COLUMN, Query.Direction.ASCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<ExtendBookConfig> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                try {
                    ExtendBookConfig dto = JsonUtils.mapToObject(dc.getData(), ExtendBookConfig.class);
                    list.add(dto);
                    last = dc;
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public void deleteCommentsByUser(String userId) throws ISearchException, IMaintenanceException {
        // Reads every top-level comment of the user in one unbounded query, then deletes them one
        // at a time. Replies stored in other comments' userComments maps are not reached.
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(USER_COMMENT_COLLECTION)
                    .whereEqualTo(USER_ID_COLUMN, userId)
                    .get());
            for (QueryDocumentSnapshot querySnapshotItem : querySnapshot) {
                try {
                    DocumentReference documentReference = querySnapshotItem.getReference();
                    // A failed delete is logged and the loop continues, so the method can return
                    // normally with some comments left in place.
                    Tasks.await(documentReference.delete());
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void deleteReviewsByUser(String userId) throws ISearchException, IMaintenanceException {
        // Reads every review of the user in one unbounded query and deletes each one. A failed
        // delete is logged and skipped, so the method can return normally with reviews remaining.
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(USER_REVIEW_COLLECTION)
                    .whereEqualTo(USER_ID_COLUMN, userId)
                    .get());
            for (QueryDocumentSnapshot querySnapshotItem : querySnapshot) {
                try {
                    DocumentReference documentReference = querySnapshotItem.getReference();
                    Tasks.await(documentReference.delete());
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public Optional<UserPurchaseHistory> getUserPurchaseHistoryByToken(String email, String purchaseToken) throws ISearchException, IMaintenanceException {
        // Matches on the nested user.email and the purchase token together.
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(USER_PURCHASE_HISTORY_COLLECTION)
                    .whereEqualTo(USER_EMAIL_COLUMN, email)
                    .whereEqualTo(PURCHASE_TOKEN_COLUMN, purchaseToken)
                    .limit(1)
                    .get());
            // The first match is returned at once; when nothing matches, the loop falls through to
            // the empty Optional below.
            for (QueryDocumentSnapshot querySnapshotItem : querySnapshot) {
                UserPurchaseHistory dto = JsonUtils.mapToObject(querySnapshotItem.getData(), UserPurchaseHistory.class);
                return Optional.of(dto);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return Optional.empty();
    }

    @Override
    public void addUserPurchaseHistory(UserPurchaseHistory data) throws ISearchException, IMaintenanceException {
        try {
            // Merges under the record's id, so writing the same id again updates the fields
            // present and keeps any the new copy lacks.
            FirebaseFirestore firestore = getInstance();
            Map<String, Object> map = JsonUtils.objectToMap(data);
            Tasks.await(firestore.collection(USER_PURCHASE_HISTORY_COLLECTION)
                    .document(data.getId())
                    .set(map, SetOptions.merge()));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void addUserToken(UserToken data) throws ISearchException, IMaintenanceException {
        try {
            // Tokens are stored under their own id with a merge, so re-registering the same id
            // updates the existing document instead of adding another.
            FirebaseFirestore firestore = getInstance();
            Map<String, Object> map = JsonUtils.objectToMap(data);
            Tasks.await(firestore.collection(USER_TOKEN_COLLECTION)
                    .document(data.getId())
                    .set(map, SetOptions.merge()));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public boolean isInSubscriptionPlanWhitelist(String email) throws ISearchException, IMaintenanceException {
        // True only when a whitelist entry for the email has expired_time at or after the current
        // clock. An entry expiring at now plus 1 counts; one at now minus 1 does not.
        try {
            FirebaseFirestore firestore = getInstance();
            long now = System.currentTimeMillis();
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(USER_SUBSCRIPTION_PLAN_WHITELIST)
                    .whereEqualTo(EMAIL_COLUMN, email)
                    .whereGreaterThanOrEqualTo(EXPIRED_TIME_COLUMN, now)
                    .limit(1)
                    .get());
            List<DocumentSnapshot> documents = querySnapshot.getDocuments();
            if (!CollectionUtils.isEmpty(documents)) {
                // A Firestore document always has a non-empty id, so this returns true whenever a
                // match exists. Failures fall to the catch and return false, so a network error
                // reads as not whitelisted.
                return StringUtils.isNotBlank(documents.get(0).getId());
            }
            return false;
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
        return false;
    }

    @Override
    public UserSubscriptionPlanWhitelist getInSubscriptionPlanWhitelist(String email) throws ISearchException, IMaintenanceException {
        // Uses the same match as isInSubscriptionPlanWhitelist but returns the mapped entry, or
        // null when none matches or the read fails.
        UserSubscriptionPlanWhitelist data = null;
        try {
            FirebaseFirestore firestore = getInstance();
            long now = System.currentTimeMillis();
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(USER_SUBSCRIPTION_PLAN_WHITELIST)
                    .whereEqualTo(EMAIL_COLUMN, email)
                    .whereGreaterThanOrEqualTo(EXPIRED_TIME_COLUMN, now)
                    .limit(1)
                    .get());
            for (QueryDocumentSnapshot querySnapshotItem : querySnapshot) {
                data = JsonUtils.mapToObject(querySnapshotItem.getData(), UserSubscriptionPlanWhitelist.class);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
        return data;
    }

    @Override
    public void addOrUpdateUserProfile(String userId, Map<String, Object> dataMap) throws ISearchException, IMaintenanceException {
        try {
            // The document id is userId and dataMap is merged in, so a partial map updates only
            // the keys it carries.
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(USER_PROFILE)
                    .document(userId)
                    .set(dataMap, SetOptions.merge()));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public Optional<UserProfile> getUserProfile(String userId) throws ISearchException, IMaintenanceException {
        Optional<UserProfile> data = Optional.empty();
        try {
            FirebaseFirestore firestore = getInstance();

            // Looks the profile up by its stored id field, not by document id. A profile written
            // through addOrUpdateUserProfile is found only if its dataMap included id equal to
            // userId.
            QuerySnapshot querySnapshot = Tasks.await(firestore.collection(USER_PROFILE)
                    .whereEqualTo(ID_COLUMN, userId)
                    .limit(1)
                    .get());
            for (QueryDocumentSnapshot querySnapshotItem : querySnapshot) {
                data = Optional.of((JsonUtils.mapToObject(querySnapshotItem.getData(), UserProfile.class)));
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return data;
    }

    @Override
    public void addUserBackup(UserBackup data) throws ISearchException, IMaintenanceException {
        try {
            // Merges the backup under its own id, so the caller sets the id and a later write with
            // the same id updates that backup.
            FirebaseFirestore firestore = getInstance();
            Map<String, Object> map = JsonUtils.objectToMap(data);
            Tasks.await(firestore.collection(USER_BACKUP_COLLECTION)
                    .document(data.getId())
                    .set(map, SetOptions.merge()));
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void deleteUserBackup(String id) throws ISearchException, IMaintenanceException {
        try {
            // Deletes a backup by document id, the same id addUserBackup wrote under.
            FirebaseFirestore firestore = getInstance();
            Tasks.await(firestore.collection(USER_BACKUP_COLLECTION)
                    .document(id)
                    .delete());
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public Page<UserBackup> searchUserBackup(String userId, int pageNo, int pageSize, DocumentSnapshot after) throws ISearchException, IMaintenanceException {
        Page<UserBackup> result = new Page<>(pageNo, pageSize);
        try {

            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                result.setRows(new ArrayList<>());
                return result;
            }
            FirebaseFirestore firestore = getInstance();
            Query firestoreQuery = firestore.collection(USER_BACKUP_COLLECTION);
            firestoreQuery = firestoreQuery.orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (after != null) {
                firestoreQuery = firestoreQuery.startAfter(after);
            }
            if (StringUtils.isNotBlank(userId)) {
                // Backups record their owner in userId, the camel-case field, unlike the user.id
                // path used by favourites, comments and reviews.
                firestoreQuery = firestoreQuery.whereEqualTo(USER_ID_CAMEL_COLUMN, userId);
            }

            Task<QuerySnapshot> task = firestoreQuery.get();
            QuerySnapshot querySnapshot = Tasks.await(task);
            List<UserBackup> list = new ArrayList<>();
            DocumentSnapshot last = null;
            for (DocumentSnapshot dc : querySnapshot.getDocuments()) {
                last = dc;
                UserBackup dto = JsonUtils.mapToObject(dc.getData(), UserBackup.class);
                list.add(dto);
            }
            result.setRows(list);
            result.setLast(last);
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public long countOfBookComments(String bookId) {
        long count = 0;
        try {
            String currentVersion = AppUtils.getVersion();

            if (ConfigCacheService.isFilterCopyright(currentVersion)) {
                return 0;
            }

            FirebaseFirestore firestore = getInstance();
            Task<AggregateQuerySnapshot> querySnapshot = firestore
                    .collection(USER_COMMENT_COLLECTION)
                    .whereEqualTo(BOOK_ID_COLUMN, bookId)
                    .count()
                    .get(AggregateSource.SERVER);
            // After Tasks.await returns, the task has completed successfully, so getResult on the
            // next line returns without blocking or throwing for an unfinished task.
            Tasks.await(querySnapshot);
            count = querySnapshot.getResult().getCount();
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
        return count;
    }


}
