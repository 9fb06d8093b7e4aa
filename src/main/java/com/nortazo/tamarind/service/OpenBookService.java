/*
 * Looks up a book by id through a cache in StateRepository keyed "BOOK_DATA_<id>", which is
 * accepted for Const.ONE_DAY, before asking the search service picked for TAMARIND_FIREBASE.
 * openBook shows a spinner, loads on a worker thread, records the book as "LAST_BOOK_NAVIGATE" and
 * starts BookDetailActivity. getBook runs the same lookup but reports to the caller's Handler with
 * WHEN_DONE_SUCCESS and the Book, or with WHEN_DONE_FAIL. A freshly fetched book is written to the
 * cache one second later on the main looper, not from the worker. The class is a singleton, so its
 * progressDialog field is shared by all openBook calls.
 */
package com.nortazo.tamarind.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;

public class OpenBookService {

    /**
     * Values placed in Message.what for the Handler passed to getBook; on success the Book rides
     * in msg.obj.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;
    private static final OpenBookService INSTANCE = new OpenBookService();
    /**
     * Holds the dialog of the latest openBook call; the worker's finally block dismisses whatever
     * this field holds when the worker finishes.
     */
    private AlertDialog progressDialog;

    public static OpenBookService getInstance() {
        return INSTANCE;
    }

    /**
     * The dialog is created and shown on the calling thread, so this must be called from a thread
     * with a looper, normally the main thread, with a context that can host a dialog.
     */
    public void openBook(Context context, String bookId) {
        try {
            progressDialog = new SpotsDialog(context, R.style.Custom);
            progressDialog.setCancelable(true);
            progressDialog.show();

            new Thread(new Runnable() {
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        Book book = null;
                        String myId = "BOOK_DATA_" + bookId;
                        // Example: bookId "42" uses key "BOOK_DATA_42"; when
                        // isExistsWithExpiration accepts it with Const.ONE_DAY, the stored JSON is
                        // parsed and no network lookup happens.
                        if (stateRepository.isExistsWithExpiration(myId, Const.ONE_DAY)) {
                            book = JsonUtils.jsonToObject(stateRepository.getValueById(myId), new TypeToken<Book>() {
                            });
                        } else {
                            INewsSearchService newsSearch = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            // Only the first book of the result is used; an empty or null list
                            // leaves book null, so nothing opens and only the dialog closes.
                            List<Book> books = newsSearch.getBooks(Arrays.asList(bookId));
                            if (!CollectionUtils.isEmpty(books)) {
                                book = books.get(0);

                                // Save book
                                Book finalBook = book;
                                // The cache write is deferred by 1000 ms onto the main looper with
                                // its own repository, so it can land after the detail screen has
                                // already opened; finalBook exists because the lambda needs an
                                // effectively final variable.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(() -> {
                                    // Save in cache
                                    StateRepository stateRepository1 = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                    RealmState realmState = new RealmState(myId, JsonUtils.objectToJson(finalBook));
                                    stateRepository1.save(realmState);
                                }, 1000);
                            }
                        }

                        if (book != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("bookId", book.getId());

                            // Save last book navigate
                            RealmState realmState = new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book));
                            stateRepository.save(realmState);

                            // Show book detail
                            Intent intent = new Intent(context, BookDetailActivity.class);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        // Runs on success, on a missing book and on error, so the spinner is
                        // closed on every outcome of the worker.
                        progressDialog.dismiss();
                    }
                }
            }).start();

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            progressDialog.dismiss();
        }
    }

    /**
     * Same lookup as openBook, but with no dialog and no navigation; the result is delivered as a
     * message on the looper of whenDone.
     */
    public void getBook(Context context, String bookId, Handler whenDone) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        Book book = null;
                        String myId = "BOOK_DATA_" + bookId;
                        // Same key scheme and expiry window as openBook, so both methods share one
                        // cache entry per book.
                        if (stateRepository.isExistsWithExpiration(myId, Const.ONE_DAY)) {
                            book = JsonUtils.jsonToObject(stateRepository.getValueById(myId), new TypeToken<Book>() {
                            });
                        } else {
                            INewsSearchService newsSearch = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            List<Book> books = newsSearch.getBooks(Arrays.asList(bookId));
                            if (!CollectionUtils.isEmpty(books)) {
                                book = books.get(0);

                                // Save book
                                Book finalBook = book;
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(() -> {
                                    // Save in cache
                                    StateRepository stateRepository1 = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                    RealmState realmState = new RealmState(myId, JsonUtils.objectToJson(finalBook));
                                    stateRepository1.save(realmState);
                                }, 1000);
                            }
                        }

                        if (book != null) {
                            Message msg = new Message();
                            msg.what = WHEN_DONE_SUCCESS;
                            msg.obj = book;
                            whenDone.sendMessage(msg);
                        } else {
                            // Reached when the cache had nothing usable and the search returned no
                            // book.
                            whenDone.sendEmptyMessage(WHEN_DONE_FAIL);
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        // An exception in the lookup also ends as WHEN_DONE_FAIL, so the caller
                        // receives a reply in that case too.
                        whenDone.sendEmptyMessage(WHEN_DONE_FAIL);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            whenDone.sendEmptyMessage(WHEN_DONE_FAIL);
        }
    }

    /**
     * Deletes cached book entries through deleteBeforeTime with the prefix "BOOK_DATA_" and the
     * given cut-off on a worker thread; no callback reports completion.
     */
    public void cleanBeforeTime(long beforeTime) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        String myId = "BOOK_DATA_";
                        stateRepository.deleteBeforeTime(myId, beforeTime);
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
