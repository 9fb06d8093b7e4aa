/*
 * Same cache-then-fetch pattern as OpenBookService, applied to reviews. getReview checks the
 * "REVIEW_DATA_<id>" entry against Const.ONE_DAY, falls back to getReviews on the search service,
 * writes a fresh result to the cache one second later on the main looper, and answers the caller's
 * Handler with WHEN_DONE_SUCCESS and the Review or with WHEN_DONE_FAIL. cleanBeforeTime purges
 * cached review entries on a worker thread.
 */
package com.nortazo.tamarind.service;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.Review;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

public class OpenReviewService {

    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;
    private static final OpenReviewService INSTANCE = new OpenReviewService();
    private AlertDialog progressDialog;

    public static OpenReviewService getInstance() {
        return INSTANCE;
    }

    public void getReview(Context context, String reviewId, Handler whenDone) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        Review review = null;
                        String myId = "REVIEW_DATA_" + reviewId;
                        // Example: reviewId "7" uses key "REVIEW_DATA_7"; an accepted entry is
                        // parsed from JSON and the search service is skipped.
                        if (stateRepository.isExistsWithExpiration(myId, Const.ONE_DAY)) {
                            review = JsonUtils.jsonToObject(stateRepository.getValueById(myId), new TypeToken<Review>() {
                            });
                        } else {
                            INewsSearchService newsSearch = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            // Only the first review of the result is used; an empty or null list
                            // falls through to WHEN_DONE_FAIL.
                            List<Review> reviews = newsSearch.getReviews(Arrays.asList(reviewId));
                            if (!CollectionUtils.isEmpty(reviews)) {
                                review = reviews.get(0);

                                // Save review
                                Review finalReview = review;
                                Handler handler = new Handler(Looper.getMainLooper());
                                // Deferred cache write on the main looper after 1000 ms; the
                                // caller may already have received the review by then.
                                handler.postDelayed(() -> {
                                    // Save in cache
                                    StateRepository stateRepository1 = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                    RealmState realmState = new RealmState(myId, JsonUtils.objectToJson(finalReview));
                                    stateRepository1.save(realmState);
                                }, 1000);
                            }
                        }

                        if (review != null) {
                            Message msg = new Message();
                            msg.what = WHEN_DONE_SUCCESS;
                            msg.obj = review;
                            whenDone.sendMessage(msg);
                        } else {
                            whenDone.sendEmptyMessage(WHEN_DONE_FAIL);
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        // Exceptions on the worker still produce a WHEN_DONE_FAIL message, so the
                        // caller is not left waiting.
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
     * Passes the prefix "REVIEW_DATA_" and the cut-off to deleteBeforeTime on a worker thread,
     * with no completion signal.
     */
    public void cleanBeforeTime(long beforeTime) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        String myId = "REVIEW_DATA_";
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
