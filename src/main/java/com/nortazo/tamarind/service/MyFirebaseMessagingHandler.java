/*
 * Routes a notification payload's ACTION string to one of six openers, each of which reads its own
 * id key from the bundle and starts the matching screen. Once ACTION is present, a
 * notification-cache-clear event is posted before the action is parsed, so it fires even when the
 * action is unknown or its id key is missing. Book opening is handed to OpenBookService. The
 * author, category and collection openers show a progress dialog, fetch the item on a background
 * thread through the TAMARIND_FIREBASE search service, and pass it on in intent extras. Error
 * reports use the dialog and thread but send only the id, and comment details start directly on
 * the caller's thread.
 */
package com.nortazo.tamarind.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.nortazo.tamarind.BookRelatedActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.UserCollectionViewerActivity;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.model.event.OnClearNotificationCacheEvent;
import com.nortazo.tamarind.model.fcm.ActionEnum;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.tamarind.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.tamarind.ui.activity.errorreportdetail.ErrorReportDetailActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no fields besides the singleton; each opener builds its own dialog, thread and bundle per
 * call.
 */
public class MyFirebaseMessagingHandler {

    /**
     * Eagerly created single instance. Each open call keeps its own progress dialog in a local.
     */
    private static final MyFirebaseMessagingHandler INSTANCE = new MyFirebaseMessagingHandler();

    public static MyFirebaseMessagingHandler getInstance() {
        return MyFirebaseMessagingHandler.INSTANCE;
    }

    /**
     * Dispatch the action carried by a notification
     *
     * @param context
     * @param bundle
     */
    public void onMessageReceived(final Context context, final Bundle bundle) {
        // A null bundle, or one without ACTION, ends the call quietly, and no event is posted.
        if (bundle == null) {
            return;
        }
        try {
            if (!bundle.containsKey("ACTION")) {
                return;
            }

            // Clear Notification cache
            EventBusUtils.post(new OnClearNotificationCacheEvent());

            // valueOf needs the exact constant name, such as OPEN_BOOK. An unknown name throws
            // IllegalArgumentException and a null value throws NullPointerException, and the catch
            // below logs both after the cache-clear event has already gone out.
            final ActionEnum action = ActionEnum.valueOf(bundle.getString("ACTION"));
            switch (action) {
                case OPEN_BOOK:
                    openBook(context, bundle);
                    break;
                case OPEN_AUTHOR:
                    openAuthor(context, bundle);
                    break;
                case OPEN_CATEGORY:
                    openCategory(context, bundle);
                    break;
                case OPEN_COLLECTION:
                    openCollection(context, bundle);
                    break;
                case OPEN_ERROR_REPORT:
                    openErrorReport(context, bundle);
                    break;
                case OPEN_COMMENT_DETAIL:
                    openCommentDetail(context, bundle);
                    break;
                // Constants without a case here are only logged at debug level and open nothing.
                default:
                    Log.d("TAMARIND", "Other action: " + action);
                    break;
            }
        } catch (Exception e) {
            // Logs parse failures and errors raised while starting an opener. Work already handed
            // to a background thread reports through that thread's own catch.
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Open book detail
     *
     * @param context
     * @param bundleInput
     */
    private void openBook(final Context context, final Bundle bundleInput) {
        try {
            // A missing BOOK_ID key skips opening. A key that is present but holds null is still
            // passed to OpenBookService as a null id.
            if (!bundleInput.containsKey("BOOK_ID")) {
                return;
            }

            final String bookId = bundleInput.getString("BOOK_ID");

            //  Open book
            OpenBookService.getInstance().openBook(context, bookId);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Open author detail
     *
     * @param context
     * @param bundleInput
     */
    private void openAuthor(final Context context, final Bundle bundleInput) {
        try {
            // The key is checked before the dialog is created, so a missing AUTHOR_ID shows no
            // dialog. The id itself is read inside the thread.
            if (!bundleInput.containsKey("AUTHOR_ID")) {
                return;
            }

            final AlertDialog progressDialog = new SpotsDialog(context, R.style.Custom);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String id = bundleInput.getString("AUTHOR_ID");
                        // Looks up by a one-element id list and uses only the first result. A null
                        // or empty result starts nothing, but the finally block still closes the
                        // dialog.
                        final List<Author> authors = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getAuthors(Arrays.asList(id));
                        if (!CollectionUtils.isEmpty(authors)) {
                            final Author author = authors.get(0);
                            // Same rule as the dynamic-link path: a blank description sends the
                            // user to the related-books list. The id is wrapped as a one-element
                            // JSON list, with the author's name as the note.
                            if (StringUtils.isBlank(author.getDescription())) {
                                final Bundle bundle = new Bundle();
                                bundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                                bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(id)));
                                bundle.putString("relatedNote", author.getName());

                                final Intent intent = new Intent(context, BookRelatedActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } else {
                                final Bundle bundle = new Bundle();
                                bundle.putString("authorId", author.getId());

                                // Update cache
                                final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                // The author is saved as JSON under LAST_AUTHOR_NAVIGATE before
                                // AuthorDetailActivity starts, and the intent itself carries only
                                // authorId.
                                stateRepository.save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));

                                final Intent intent = new Intent(context, AuthorDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        progressDialog.dismiss();
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Open category
     *
     * @param context
     * @param bundleInput
     */
    private void openCategory(final Context context, final Bundle bundleInput) {
        try {
            if (!bundleInput.containsKey("CATEGORY_ID")) {
                return;
            }

            final AlertDialog progressDialog = new SpotsDialog(context, R.style.Custom);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String id = bundleInput.getString("CATEGORY_ID");
                        // Categories always open the related-books list; no detail screen or
                        // repository entry is involved.
                        final List<Category> categories = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getCategories(Arrays.asList(id));
                        if (!CollectionUtils.isEmpty(categories)) {
                            final Category category = categories.get(0);
                            final Bundle bundle = new Bundle();
                            bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
                            // Unlike the author branch, this bundle also carries the category's
                            // parent id under relatedParentId, next to the one-element JSON id
                            // list and the category name.
                            bundle.putString("relatedParentId", category.getParentId());
                            bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(id)));
                            bundle.putString("relatedNote", category.getName());

                            final Intent intent = new Intent(context, BookRelatedActivity.class);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        progressDialog.dismiss();
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Open user collection page
     *
     * @param activity
     * @param bundleInput
     */
    private void openCollection(final Context activity, final Bundle bundleInput) {
        try {
            if (!bundleInput.containsKey("COLLECTION_ID")) {
                return;
            }

            // Dialog lifecycle matches the other openers: shown on the caller's thread, and
            // dismissed in the background thread's finally block.
            final AlertDialog progressDialog = new SpotsDialog(activity, R.style.Custom);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String collectionId = bundleInput.getString("COLLECTION_ID");
                        // Only the first matching collection is used, and it travels whole as JSON
                        // under the collection key; nothing is written to the repository.
                        final List<UserCollection> collections = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getCollections(Arrays.asList(collectionId));
                        if (!CollectionUtils.isEmpty(collections)) {
                            final UserCollection collection = collections.get(0);
                            final Bundle bundle = new Bundle();
                            bundle.putString("collection", JsonUtils.objectToJson(collection));

                            final Intent intent = new Intent(activity, UserCollectionViewerActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        progressDialog.dismiss();
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Open error report page
     *
     * @param activity
     * @param bundleInput
     */
    private void openErrorReport(final Context activity, final Bundle bundleInput) {
        try {
            if (!bundleInput.containsKey("ERROR_REPORT_ID")) {
                return;
            }

            // This opener makes no lookup. The dialog stays up only while the intent is built and
            // sent, and the screen receives just errorId.
            final AlertDialog progressDialog = new SpotsDialog(activity, R.style.Custom);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String errorId = bundleInput.getString("ERROR_REPORT_ID");
                        final Bundle bundle = new Bundle();
                        bundle.putString("errorId", errorId);

                        final Intent intent = new Intent(activity, ErrorReportDetailActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        progressDialog.dismiss();
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Open comment detail page
     *
     * @param activity
     * @param bundleInput
     */
    private void openCommentDetail(final Context activity, final Bundle bundleInput) {
        try {
            if (!bundleInput.containsKey("COMMENT_ID")) {
                return;
            }

            // Unlike the other openers, this one uses no dialog or thread: CommentDetailActivity
            // starts on the caller's thread with commentId as its only extra.
            final String commentId = bundleInput.getString("COMMENT_ID");
            final Bundle bundle = new Bundle();
            bundle.putString("commentId", commentId);

            final Intent intent = new Intent(activity, CommentDetailActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
