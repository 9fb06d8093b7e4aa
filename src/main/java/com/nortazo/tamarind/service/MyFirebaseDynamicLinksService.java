/*
 * Turns incoming Firebase Dynamic Links into in-app navigation, and builds short links for
 * sharing. onOpenDynamicLink resolves the pending link from an activity's intent. Before reading
 * the link, it starts an email-link sign-in check on its own thread. It then matches the link
 * against the configured domain prefix to get a page type and an id, and the type picks one of
 * three openers. Each opener shows a progress dialog, loads a single item on a background thread
 * through the TAMARIND_FIREBASE search service, and starts the matching activity; for books and
 * authors it first saves the item as JSON under a LAST_*_NAVIGATE key in the state repository.
 * generateSharingLink blocks until Firebase returns the short link.
 */
package com.nortazo.tamarind.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.BookRelatedActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.UserCollectionViewerActivity;
import com.nortazo.tamarind.model.Author;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.model.dynamiclinks.PathEnum;
import com.nortazo.tamarind.model.event.OnAddFcmTokenEvent;
import com.nortazo.tamarind.model.event.OnLoginSuccessEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AppToast;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no fields apart from the singleton; every call builds its own LangUtils, Pattern, dialog
 * and StateRepository, so calls share nothing but the static MainActivity instance and the
 * repository storage.
 */
public class MyFirebaseDynamicLinksService {

    /**
     * Eagerly created single instance. Each open call keeps its own progress dialog in a local.
     */
    private static final MyFirebaseDynamicLinksService INSTANCE = new MyFirebaseDynamicLinksService();

    /**
     * Returns the same object to every caller; the field is built when the class loads, so no lazy
     * creation or locking is involved.
     */
    public static MyFirebaseDynamicLinksService getInstance() {
        return MyFirebaseDynamicLinksService.INSTANCE;
    }

    /**
     * Generate sharing uri
     */
    public Uri generateSharingLink(Uri sharingPath, String socialTitle, String socialDescription, Uri socialImage) throws Exception {
        // The domain prefix is read from a string resource through the static MainActivity
        // instance, the same source onOpenDynamicLink uses to build its matcher, so links built
        // here parse with that pattern.
        final LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        final String dynamicLinkUri = langUtils.getStringResourceByName("dynamic_links_uri");
        // Tasks.await blocks the calling thread until Firebase finishes, and it throws if called
        // on the main thread, so callers must run this in the background. A failed task surfaces
        // as an ExecutionException through the throws clause. The Android parameters tie the link
        // to the package com.nortazo.tamarind, and the social tags set the preview title,
        // description and image.
        final ShortDynamicLink dynamicLink = Tasks.await(FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(sharingPath).setDomainUriPrefix(dynamicLinkUri).setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.nortazo.tamarind").build())
            .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder().setTitle(socialTitle).setDescription(socialDescription).setImageUrl(socialImage).build()).buildShortDynamicLink());
        // Only the short link is handed back; the preview link that ShortDynamicLink also carries
        // is not used.
        return dynamicLink.getShortLink();
    }

    /**
     * Open the page referenced by the received dynamic link
     *
     * @param activity
     */
    public void onOpenDynamicLink(final Activity activity) {
        final LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        final String dynamicLinkUri = langUtils.getStringResourceByName("dynamic_links_uri");
        // Two greedy groups follow the prefix and a slash. For a link <prefix>/books/abc the
        // groups are books and abc; for <prefix>/books/a/b the first group takes as much as it
        // can, giving books/a and b.
        final Pattern pathPattern = Pattern.compile(dynamicLinkUri+"/(.*)/(.*)");
        // Get received intent
        FirebaseDynamicLinks.getInstance().getDynamicLink(activity.getIntent())
            .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                @Override
                public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                    // Every exception raised in this callback, from starting the sign-in check
                    // through parsing and navigation, is logged here instead of reaching the
                    // calling activity.
                    try {
                        // check login by email
                        checkLoginByEmail(activity);

                        // Get link from received intent
                        Uri deepLink = null;
                        // The sign-in check has already been started and runs whether or not a
                        // link is present. A null PendingDynamicLinkData, or one with no link,
                        // means nothing to open and ends the handler.
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        if (deepLink == null) {
                            return;
                        }

                        String openPageType = null;
                        String openPageId = null;
                        Matcher matcher = pathPattern.matcher(deepLink.toString());
                        // If the link does not fit the prefix pattern, both values stay null, and
                        // the isBlank check below ends the handler; whitespace-only groups are
                        // rejected the same way.
                        if (matcher.matches()) {
                            openPageType = matcher.group(1);
                            openPageId = matcher.group(2);
                        }

                        if (StringUtils.isBlank(openPageType) || StringUtils.isBlank(openPageId)) {
                            return;
                        }
                        // valueOf needs the exact, case-sensitive constant name, so the path
                        // segment must read books, authors or collections. Any other segment
                        // throws IllegalArgumentException, which the catch below logs.
                        final PathEnum openPage = PathEnum.valueOf(openPageType);
                        if (openPage == null) {
                            return;
                        }

                        // A PathEnum constant without a case here opens nothing.
                        switch (openPage) {
                            case books:
                                openBook(activity, openPageId);
                                break;
                            case authors:
                                openAuthor(activity, openPageId);
                                break;
                            case collections:
                                openCollection(activity, openPageId);
                                break;
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Open book detail
     *
     * @param activity
     */
    private void openBook(final Context activity, final String id) {
        try {
            // The dialog is shown on the caller's thread before the lookup starts. The finally
            // block dismisses it whether the lookup finds a book, finds none or fails.
            final AlertDialog dialog = new SpotsDialog(activity, R.style.Custom);
            dialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Queries with a one-element id list and uses only the first result.
                        // CollectionUtils.isEmpty treats null like an empty list, so in either
                        // case no activity starts.
                        final List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(Arrays.asList(id));
                        if (!CollectionUtils.isEmpty(books)) {
                            final Book book = books.get(0);
                            final Bundle bundle = new Bundle();
                            // The intent carries only the id; the full book reaches the detail
                            // screen through the repository entry saved next.
                            bundle.putString("bookId", book.getId());

                            // Update cache
                            final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            // The save happens before startActivity, so the LAST_BOOK_NAVIGATE
                            // entry is already in place when BookDetailActivity is launched.
                            stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                            final Intent intent = new Intent(activity, BookDetailActivity.class);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        dialog.dismiss();
                    }
                }
            }).start();
        } catch (Exception e) {
            // Covers failures in building or showing the dialog and in starting the thread; errors
            // inside the thread are logged by its own catch.
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Open author detail, or the author's related books when the author has no description
     *
     * @param activity
     */
    private void openAuthor(final Context activity, final String id) {
        try {
            // Same dialog lifecycle as openBook: shown here, dismissed in the thread's finally
            // block.
            final AlertDialog dialog = new SpotsDialog(activity, R.style.Custom);
            dialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final List<Author> authors = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getAuthors(Arrays.asList(id));
                        if (!CollectionUtils.isEmpty(authors)) {
                            final Author author = authors.get(0);
                            // An author with a blank, empty or null description opens the
                            // related-books list instead of the detail page. The id is wrapped as
                            // a one-element list and serialized to JSON, so id a1 becomes the JSON
                            // of [a1], and the author's name goes in relatedNote. No repository
                            // entry is saved on this branch.
                            if (StringUtils.isBlank(author.getDescription())) {
                                final Bundle bundle = new Bundle();
                                bundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                                bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(id)));
                                bundle.putString("relatedNote", author.getName());

                                final Intent intent = new Intent(activity, BookRelatedActivity.class);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            } else {
                                final Bundle bundle = new Bundle();
                                bundle.putString("authorId", author.getId());

                                // Update cache
                                final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                // Only the detail branch saves the author under
                                // LAST_AUTHOR_NAVIGATE, and it does so before starting
                                // AuthorDetailActivity, which receives just authorId.
                                stateRepository.save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));

                                final Intent intent = new Intent(activity, AuthorDetailActivity.class);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        dialog.dismiss();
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
     * @param collectionId
     */
    private void openCollection(final Context activity, final String collectionId) {
        try {
            final AlertDialog dialog = new SpotsDialog(activity, R.style.Custom);
            dialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same one-id lookup as the other openers, but the whole collection
                        // travels in the intent as JSON and no repository entry is written.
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
                        dialog.dismiss();
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Check login by email
     */
    private void checkLoginByEmail(final Activity activity) {
        try {
            // The repository read and the sign-in request run on a new thread rather than inside
            // the link callback. The sign-in result then arrives later, through the completion
            // listener.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // Without a stored LAST_SIGNIN_EMAIL there is no address to pair with the
                        // link, so no sign-in is attempted.
                        if (!stateRepository.isExists("LAST_SIGNIN_EMAIL")) {
                            return;
                        }
                        final String email = stateRepository.getValueById("LAST_SIGNIN_EMAIL");
                        final FirebaseAuth auth = FirebaseAuth.getInstance();
                        // Checks the intent's data URI, not the dynamic link resolved by the
                        // caller. An intent without data throws here, and the catch below logs it.
                        final String emailLink = activity.getIntent().getData().toString();
                        // Only URIs that Firebase recognizes as email sign-in links trigger
                        // signInWithEmailLink; any other link skips sign-in without logging.
                        if (auth.isSignInWithEmailLink(emailLink)) {
                            auth.signInWithEmailLink(email, emailLink)
                                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(Task<AuthResult> task) {
                                        // On success a toast is shown using a resource name, then
                                        // OnLoginSuccessEvent and OnAddFcmTokenEvent are posted to
                                        // the event bus in that order. On failure only the task's
                                        // exception is logged.
                                        if (task.isSuccessful()) {
                                            Log.d("TAMARIND", "Successfully signed in with email link!");
                                            AuthResult result = task.getResult();
                                            AppToast.showDialog(activity, "title_setting_signin_success", CuteToast.SUCCESS);

                                            // Event
                                            EventBusUtils.post(new OnLoginSuccessEvent(Boolean.TRUE));
                                            EventBusUtils.post(new OnAddFcmTokenEvent());
                                        } else {
                                            Log.e("TAMARIND", "Error signing in with email link", task.getException());
                                        }
                                    }
                                });
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
