/*
 * Declares the data-access contract for the app's Firestore-backed content. It covers batch
 * lookups by id, keyword and filter searches returning Page results, and writes for favourites,
 * stars and counters, comments, reviews, error reports, keywords, backups and user profiles. Most
 * paged searches take a page number, a page size and a Firestore DocumentSnapshot named
 * lastDocumentSnapshot or lastDocument. Nearly every method declares both ISearchException and
 * IMaintenanceException, so callers must handle both. The exceptions are getDocumentSnapshot, the
 * three count methods, clearPersistence and the collection-name getters, which declare none.
 */
package com.nortazo.tamarind.service;

import com.nortazo.tamarind.exception.IMaintenanceException;
import com.nortazo.tamarind.exception.ISearchException;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.model.AuthorSortType;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.Collection;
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
import com.nortazo.tamarind.model.Review;
import com.nortazo.tamarind.model.SearchMode;
import com.nortazo.tamarind.model.UnreadNotification;
import com.nortazo.tamarind.model.UserBackup;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.model.UserFavouriteBook;
import com.nortazo.tamarind.model.UserFavouriteCollection;
import com.nortazo.tamarind.model.UserFavouriteQuotations;
import com.nortazo.tamarind.model.UserKeyword;
import com.nortazo.tamarind.model.UserProfile;
import com.nortazo.tamarind.model.UserPurchaseHistory;
import com.nortazo.tamarind.model.UserSubscriptionPlanWhitelist;
import com.nortazo.tamarind.model.UserToken;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface INewsSearchService {

    /**
     * Looks up a single document by collection name and id. The Optional result means callers must
     * handle the empty case, and no checked exception is declared.
     */
    Optional<DocumentSnapshot> getDocumentSnapshot(String collection, String id);

    /**
     * Writes a map of field name to value onto one document, named by collection and id rather
     * than by a model object. addOrUpdateUserProfile takes a map of the same Map<String, Object>
     * shape.
     */
    void updateDocumentByFields(String collectionName, String documentId, Map<String, Object> updateData) throws ISearchException, IMaintenanceException;

    /**
     * Batch lookup: a list of ids in, a list of models out, with no paging. The other
     * List-returning getters down to getReviews follow the same shape.
     */
    List<Category> getCategories(List<String> ids) throws ISearchException, IMaintenanceException;

    List<Author> getAuthors(List<String> ids) throws ISearchException, IMaintenanceException;

    List<Book> getBooks(List<String> ids) throws ISearchException, IMaintenanceException;

    /**
     * Despite its name, this returns UserCollection models, not the Collection type that
     * searchCollection pages over.
     */
    List<UserCollection> getCollections(List<String> ids) throws ISearchException, IMaintenanceException;

    List<ErrorReport> getErrorReport(List<String> ids) throws ISearchException, IMaintenanceException;

    List<Quotations> getQuotations(List<String> ids) throws ISearchException, IMaintenanceException;

    List<Comment> getComment(List<String> ids) throws ISearchException, IMaintenanceException;

    List<Review> getReviews(List<String> ids) throws ISearchException, IMaintenanceException;

    /**
     * The shorter overload differs from the next one only by leaving out the SearchMode argument.
     */
    Page<Author> searchAuthor(String keyword, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;
    Page<Author> searchAuthor(String keyword, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    /**
     * Authors that have a description, sorted by name or by favourites.
     */
    Page<Author> searchAuthorHavingDesc(int pageNo, int pageSize, AuthorSortType sortType, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * The category searches widen step by step: this one takes a keyword, the ByParent variant
     * adds a parentId, and the ByParentAndType variant adds type and alphabet.
     */
    Page<Category> searchCategory(String keyword, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<Category> searchCategoryByParent(String keyword, String parentId,  int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;
    /**
     * Adds type and alphabet filters to searchCategoryByParent.
     */
    Page<Category> searchCategoryByParentAndType(String keyword, String parentId, String type,  String alphabet, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Unlike searchCategory it also takes a SearchMode, and unlike the ByParent variants it has no
     * parentId.
     */
    Page<Category> searchAllCategory(String keyword, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    Page<Book> searchBookNewest(String keyword, String authorId, List<String> categoryIds, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<Book> searchBookNewest(String keyword, String authorId, List<String> categoryIds, String bookType, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Widest of the three searchBookNewest overloads; each shorter one drops trailing filters
     * (bookType, then lang and SearchMode).
     */
    Page<Book> searchBookNewest(String keyword, String authorId, List<String> categoryIds, String bookType, String lang, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    /**
     * Mirrors the three searchBookNewest overloads argument for argument; only the method name
     * differs.
     */
    Page<Book> searchBookMostStar(String keyword, String authorId, List<String> categoryIds, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<Book> searchBookMostStar(String keyword, String authorId, List<String> categoryIds, String bookType, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<Book> searchBookMostStar(String keyword, String authorId, List<String> categoryIds, String bookType, String lang, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    /**
     * Takes no keyword or filter, only the paging arguments.
     */
    Page<QuotationsAlphabet> searchQuotationsAlphabet(int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Takes the same argument list as the widest searchBookNewest, but pages Quotations instead of
     * Book.
     */
    Page<Quotations> searchQuotationsNewest(String keyword, String authorId, List<String> categoryIds, String bookType, String lang, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    /**
     * The collection argument is a plain String name, not a Collection model, and the page it
     * returns is typed as Book.
     */
    Page<Book> searchTop(String collection, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * The books of one series, oldest first.
     */
    Page<Book> searchBookSeries(String bookSeries, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Takes exactly the same arguments as searchQuotationsNewest.
     */
    Page<Quotations> searchQuotationsMostStar(String keyword, String authorId, List<String> categoryIds, String bookType, String lang, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    /**
     * Takes keyword before userId, while countFavouriteBook takes userId before keyword. Swapping
     * the two strings compiles without error, so check the order at call sites.
     */
    Page<UserFavouriteBook> searchFavouriteBook(String keyword, String userId, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Filtered variant of searchFavouriteBook; desc is an extra flag with no counterpart in
     * countFavouriteBook.
     */
    Page<UserFavouriteBook> searchFavouriteBook(String keyword, String userId, String bookType, String lang, String readingStatus, boolean desc, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Uses the same keyword-then-userId order as searchFavouriteBook.
     */
    Page<UserFavouriteCollection> searchFavouriteCollection(String keyword, String userId, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    Page<UserFavouriteQuotations> searchFavouriteQuotations(String keyword, String userId, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Uses the same filters as the filtered searchFavouriteBook, minus desc. It declares no checked
     * exceptions.
     */
    long countFavouriteBook(String userId, String keyword, String bookType, String lang, String readingStatus);

    /**
     * Returns a String. The two deleteFavouriteBook overloads that follow name the entry either by
     * its user and book ids or by a single entry id.
     */
    String addFavouriteBook(UserFavouriteBook userFavouriteBook) throws ISearchException, IMaintenanceException;

    /**
     * Identifies the entry by the user and book pair, with the user id first. The one-argument
     * overload below takes the favourite entry's own id instead.
     */
    void deleteFavouriteBook(String userId, String bookId) throws ISearchException, IMaintenanceException;

    void deleteFavouriteBook(String userFavouriteBookId) throws ISearchException, IMaintenanceException;

    /**
     * Follows the same pattern as the favourite-book methods: add returns a String, and delete
     * takes a single entry id.
     */
    String addFavouriteCollection(UserFavouriteCollection userFavouriteCollection) throws ISearchException, IMaintenanceException;

    void deleteFavouriteCollection(String userFavouriteCollectionId) throws ISearchException, IMaintenanceException;

    String addFavouriteQuotations(UserFavouriteQuotations userFavouriteQuotations) throws ISearchException, IMaintenanceException;

    void deleteFavouriteQuotations(String userFavouriteQuotationsId) throws ISearchException, IMaintenanceException;

    /**
     * Takes both an author id and a category id plus a size. It returns a List, not a Page, so it
     * has no paging arguments.
     */
    List<Book> randomBooks(String authorId, String categoryId, int size) throws ISearchException, IMaintenanceException;

    /**
     * Keyed by user id then book id, the same order as the two-argument deleteFavouriteBook.
     * readingStatus is the same kind of String the filtered searchFavouriteBook and
     * countFavouriteBook accept.
     */
    void updateReadingStatusFavouriteBook(String userId, String bookId, String readingStatus) throws ISearchException, IMaintenanceException;

    /**
     * Returns a String rather than a boolean. Its argument order, book id before user id, is the
     * reverse of deleteFavouriteBook(userId, bookId).
     */
    String isFavouriteBook(String bookId, String userId) throws ISearchException, IMaintenanceException;

    /**
     * Uses the same item-then-user order and String result as isFavouriteBook.
     */
    String isFavouriteCollection(String collectionId, String userId) throws ISearchException, IMaintenanceException;

    String isFavouriteQuotations(String quotationsId, String userId) throws ISearchException, IMaintenanceException;

    /**
     * Two addStar overloads: this one takes a book id and its current star count and returns a
     * long; the other takes a collection name and a document id and returns nothing.
     */
    long addStar(String bookId, long star, int addValue) throws ISearchException, IMaintenanceException;
    void addStar(String collection, String id, int addValue) throws ISearchException, IMaintenanceException;

    /**
     * Returns nothing, unlike the star and counter methods that take a current value plus a delta
     * and return a long.
     */
    void addBookCommentCount(String bookId, int addValue) throws ISearchException, IMaintenanceException;

    /**
     * Same shape as the book addStar: an id, the caller's current star count and a delta,
     * returning a long.
     */
    long addCollectionStar(String collectionId, long star, int addValue) throws ISearchException, IMaintenanceException;

    long addQuotationsStar(String quotationsId, long star, int addValue) throws ISearchException, IMaintenanceException;

    /**
     * Takes only a page size and a snapshot, with no page number and no book id, unlike
     * searchComment.
     */
    Page<Comment> searchMyComment(String userId, int maxPerPage, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Takes a PublicAccessEnum and a free-form type string alongside the book and user ids.
     */
    Page<Comment> searchComment(String bookId, String userId, PublicAccessEnum publicAccess, String type, int page, int maxPerPage, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Adds a desc flag to the searchComment overload above.
     */
    Page<Comment> searchComment(String bookId, String userId, PublicAccessEnum publicAccess, String type, boolean desc, int page, int maxPerPage, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Returns a plain long for one book and declares no checked exceptions.
     */
    long countOfBookComments(String bookId);

    void addErrorLog(ErrorLog errorLog) throws ISearchException, IMaintenanceException;

    /**
     * Takes only a page size, with no page number and no DocumentSnapshot argument.
     */
    Page<UserCollection> searchMyUserCollection(String userId, int maxPerPage) throws ISearchException, IMaintenanceException;

    /**
     * addCommentStar, addCommentCount and addView share the shape id, current value, delta and
     * return a long.
     */
    long addCommentStar(String commentId, long star, int addValue) throws ISearchException, IMaintenanceException;

    long addCommentCount(String commentId, long count, int addValue) throws ISearchException, IMaintenanceException;

    long addView(String bookId, long view, int addValue) throws ISearchException, IMaintenanceException;

    /**
     * Counts notifications created after createdTime. It declares no checked exceptions.
     */
    UnreadNotification countUnreadNotification(long createdTime);

    /**
     * Takes a list of user ids, not a single one, together with a NotificationTypeEnum.
     */
    Page<Notification> searchNotification(NotificationTypeEnum notificationTypeEnum, List<String> userIds, int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Returns the Config directly rather than an Optional, so callers need to handle whatever an
     * implementation yields for an unknown name.
     */
    Config getConfig(String name) throws ISearchException, IMaintenanceException;

    Page<Collection> searchCollection(int pageNo, int pageSize, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Each UserCollection search comes in a pair, where the shorter overload omits only the
     * trailing SearchMode.
     */
    Page<UserCollection> searchUserCollectionNewest(String keyword, String userId, PublicAccessEnum publicAccess, int pageNo, int pageSize, DocumentSnapshot lastDocument) throws ISearchException, IMaintenanceException;

    Page<UserCollection> searchUserCollectionNewest(String keyword, String userId, PublicAccessEnum publicAccess, int pageNo, int pageSize, DocumentSnapshot lastDocument, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    Page<UserCollection> searchUserCollectionMostStar(String keyword, String userId, PublicAccessEnum publicAccess, int pageNo, int pageSize, DocumentSnapshot lastDocument) throws ISearchException, IMaintenanceException;

    Page<UserCollection> searchUserCollectionMostStar(String keyword, String userId, PublicAccessEnum publicAccess, int pageNo, int pageSize, DocumentSnapshot lastDocument, SearchMode searchMode) throws ISearchException, IMaintenanceException;

    /**
     * Returns a collection name as a plain String with no checked exceptions. Such names fit the
     * collection argument of getDocumentSnapshot and updateDocumentByFields.
     */
    String getUserCollectionCollectionName();

    String getUserCommentCollectionName();

    void addUserCollection(UserCollection userCollection) throws ISearchException, IMaintenanceException;

    void deleteUserCollection(String userCollectionId) throws ISearchException, IMaintenanceException;

    void addUserToken(UserToken userToken) throws ISearchException, IMaintenanceException;

    /**
     * addComment and updateComment return a String while deleteComment takes one. addReview and
     * updateReview follow the same pattern.
     */
    String addComment(Comment comment) throws ISearchException, IMaintenanceException;

    void deleteComment(String commentId) throws ISearchException, IMaintenanceException;

    String updateComment(Comment comment) throws ISearchException, IMaintenanceException;

    /**
     * This is the write side of getUserPurchaseHistoryByToken, which looks an entry up by token
     * and product id.
     */
    void addUserPurchaseHistory(UserPurchaseHistory comment) throws ISearchException, IMaintenanceException;

    /**
     * The Optional result makes a missing profile an empty value. addOrUpdateUserProfile is the
     * matching write and takes a field map keyed by user id.
     */
    Optional<UserProfile> getUserProfile(String userId) throws ISearchException, IMaintenanceException;

    Optional<UserPurchaseHistory> getUserPurchaseHistoryByToken(String byToken, String productId) throws ISearchException, IMaintenanceException;

    void addOrUpdateUserProfile(String userId, Map<String, Object> fields) throws ISearchException, IMaintenanceException;

    /**
     * Pages error reports for one user. addError and deleteError are the write side.
     */
    Page<ErrorReport> searchErrorReport(String userId, int pageNo, int pageSize, DocumentSnapshot lastDocument) throws ISearchException, IMaintenanceException;

    void deleteError(String errorReportId) throws ISearchException, IMaintenanceException;

    void addError(ErrorReport errorReport) throws ISearchException, IMaintenanceException;

    String addReview(Review review) throws ISearchException, IMaintenanceException;

    String updateReview(Review review) throws ISearchException, IMaintenanceException;

    void deleteReview(String reviewId) throws ISearchException, IMaintenanceException;

    /**
     * minWeight is a lower bound on weight, separate from the page size pageSize.
     */
    Page<ExtendBookConfig> searchExtendBookConfig(int pageNo, int pageSize, int minWeight, DocumentSnapshot lastDocumentSnapshot) throws ISearchException, IMaintenanceException;

    /**
     * Both keyword searches filter by a KeywordTypeEnum. upsertUserKeyword and
     * upsertUserKeywordFailed write entries, and the failed variant also takes a map of details.
     */
    Page<UserKeyword> searchUserKeywordNewest(int pageNo, int pageSize, KeywordTypeEnum type, DocumentSnapshot lastDocument) throws ISearchException, IMaintenanceException;

    Page<UserKeyword> searchUserKeywordMostStar(int pageNo, int pageSize, KeywordTypeEnum type, DocumentSnapshot lastDocument) throws ISearchException, IMaintenanceException;

    void upsertUserKeyword(String keyword, KeywordTypeEnum type) throws ISearchException, IMaintenanceException;
    void upsertUserKeywordFailed(String keyword, KeywordTypeEnum type, Map<String, Object> detailFailed) throws ISearchException, IMaintenanceException;

    /**
     * Both methods look up the same whitelist id: this one returns the model,
     * isInSubscriptionPlanWhitelist only a boolean.
     */
    UserSubscriptionPlanWhitelist getInSubscriptionPlanWhitelist(String id) throws ISearchException, IMaintenanceException;

    boolean isInSubscriptionPlanWhitelist(String id) throws ISearchException, IMaintenanceException;

    /**
     * Keyed by user id; deleteReviewsByUser is the same.
     */
    void deleteCommentsByUser(String userId) throws ISearchException, IMaintenanceException;

    void deleteReviewsByUser(String userId) throws ISearchException, IMaintenanceException;

    /**
     * Child comments are addressed through their parent comment id, and deleting one needs both
     * ids.
     */
    void deleteChildComment(String parentCommentId, String childCommentId) throws ISearchException, IMaintenanceException;

    void addChildComment(String parentCommentId, Comment childComment) throws ISearchException, IMaintenanceException;

    /**
     * Declares no checked exceptions. MyFirebaseDataBackgroundHandler calls it when a message asks
     * for the local cache to be cleaned.
     */
    void clearPersistence();

    /**
     * Has the same shape as addCommentStar, but the comment is addressed by parent id plus child
     * id.
     */
    long addChildCommentStar(String id, String childId, long star, int addValue) throws ISearchException, IMaintenanceException;

    String getUserBackupCollectionName();

    /**
     * User backups follow the pattern used for error reports: add, delete by id, and paged search
     * by user.
     */
    void addUserBackup(UserBackup userBackup) throws ISearchException, IMaintenanceException;

    void deleteUserBackup(String id) throws ISearchException, IMaintenanceException;

    Page<UserBackup> searchUserBackup(String userId, int pageNo, int pageSize, DocumentSnapshot lastDocument) throws ISearchException, IMaintenanceException;
}
