/*
 * Pushes changes to the signed-in user's profile to the remote stores. Each method does its work
 * on a new background thread and logs any failure instead of throwing it. A profile is built from
 * UserService.getCurrentUser with a timestamp for the kind of change. It is written to Firestore
 * and, for name and photo changes, to the realtime database, as ConfigCacheService settings allow.
 * When the realtime write is on, updateUserComments and updateUserCollections then copy the
 * current user into each of the user's comment and collection documents, each on its own further
 * thread.
 */
package com.nortazo.tamarind.service;

import android.util.Log;

import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.User;
import com.nortazo.tamarind.model.UserCollection;
import com.nortazo.tamarind.model.UserProfile;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.HashMap;
import java.util.Map;

public class UserProfileService {
    private static UserProfileService INSTANCE;

    /**
     * Created lazily; the class holds no other state, so every method works only from the current
     * sign-in.
     */
    public static synchronized UserProfileService getInstance() {
        if (INSTANCE != null) {
            return INSTANCE;
        }
        INSTANCE = new UserProfileService();
        return INSTANCE;
    }

    private UserProfileService() {
    }

    /**
     * Builds the profile on first creation, with id, name, photo URL and createdTime set to now.
     * The caller gets no result or completion signal.
     */
    public void addUserProfile() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        INewsSearchService firebaseService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        // When nobody is signed in, currentUser is null, so the next line throws;
                        // the error is logged and nothing is written. The same holds in every
                        // method here.
                        User currentUser = UserService.getInstance().getCurrentUser();

                        UserProfile newProfile = new UserProfile();
                        newProfile.setId(currentUser.getId());
                        newProfile.setName(currentUser.getName());
                        newProfile.setPhotoUrl(currentUser.getPhotoUrl());
                        newProfile.setCreatedTime(System.currentTimeMillis());

                        Map<String, Object> userProfileUpdate = JsonUtils.objectToMap(newProfile);

                        // With the Firestore setting off, this method ends without writing
                        // anywhere.
                        if (ConfigCacheService.getSettingEnableSaveUserProfileInFirestore()) {
                            firebaseService.addOrUpdateUserProfile(newProfile.getId(), userProfileUpdate);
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

    /**
     * Builds the same profile as addUserProfile, but marks a name change with changeNameLastTime
     * and updatedTime instead of createdTime.
     */
    public void updateUserName() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        INewsSearchService firebaseService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        User currentUser = UserService.getInstance().getCurrentUser();

                        UserProfile newProfile = new UserProfile();
                        newProfile.setId(currentUser.getId());
                        newProfile.setName(currentUser.getName());
                        newProfile.setPhotoUrl(currentUser.getPhotoUrl());
                        newProfile.setChangeNameLastTime(System.currentTimeMillis());
                        newProfile.setUpdatedTime(System.currentTimeMillis());

                        Map<String, Object> userProfileUpdate = JsonUtils.objectToMap(newProfile);

                        if (ConfigCacheService.getSettingEnableSaveUserProfileInFirestore()) {
                            firebaseService.addOrUpdateUserProfile(newProfile.getId(), userProfileUpdate);
                        }

                        // The two settings are independent. With only the realtime setting on, the
                        // profile still goes to the realtime database and the comment and
                        // collection copies still run.
                        if (ConfigCacheService.getSettingEnableSaveUserProfileInRealtimeDb()) {
                            // The profile is pushed before the fan-out starts. The fan-out methods
                            // start their own threads and are not waited for, so this thread can
                            // end while they are still running.
                            RealtimeServiceFactory.pickService().pushNewProfile(newProfile);
                            updateUserComments();
                            updateUserCollections();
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

    /**
     * Mirrors updateUserName, but marks a photo change with changePhotoLastTime instead of
     * changeNameLastTime.
     */
    public void updateUserPhoto() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        INewsSearchService firebaseService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        User currentUser = UserService.getInstance().getCurrentUser();

                        UserProfile newProfile = new UserProfile();
                        newProfile.setId(currentUser.getId());
                        newProfile.setName(currentUser.getName());
                        newProfile.setPhotoUrl(currentUser.getPhotoUrl());
                        newProfile.setChangePhotoLastTime(System.currentTimeMillis());
                        newProfile.setUpdatedTime(System.currentTimeMillis());

                        Map<String, Object> userProfileUpdate = JsonUtils.objectToMap(newProfile);

                        if (ConfigCacheService.getSettingEnableSaveUserProfileInFirestore()) {
                            firebaseService.addOrUpdateUserProfile(newProfile.getId(), userProfileUpdate);
                        }

                        if (ConfigCacheService.getSettingEnableSaveUserProfileInRealtimeDb()) {
                            RealtimeServiceFactory.pickService().pushNewProfile(newProfile);
                            updateUserComments();

                            updateUserCollections();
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

    /**
     * Rewrites the user field of the current user's comments so they carry the latest name and
     * photo, then records progress in the realtime database.
     */
    public void updateUserComments() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        User currentUser = UserService.getInstance().getCurrentUser();
                        INewsSearchService firestoreService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();

                        // Makes one search with a limit argument of 1000 and a null third
                        // argument; only the rows of this single page are rewritten.
                        Page<Comment> comments = firestoreService.searchMyComment(currentUser.getId(), 1000, null);

                        // An empty or null row list ends the thread with nothing written.
                        if (CollectionUtils.isEmpty(comments.getRows())) {
                            return;
                        }

                        Map<String, Object> userUpdate = new HashMap<String, Object>();
                        // The same map, holding the whole User from getCurrentUser, is written
                        // into every comment under the single field user.
                        userUpdate.put("user", JsonUtils.objectToMap(currentUser));

                        for (Comment comment : comments.getRows()) {
                            firestoreService.updateDocumentByFields(
                                    firestoreService.getUserCommentCollectionName(), comment.getId(), userUpdate);
                        }

                        // The page's last snapshot gives the comment id that is stored as
                        // lastUpdateCommentId. If the page has no such snapshot, the comments are
                        // still updated but no progress is pushed.
                        DocumentSnapshot userProfileSnapshot = comments.getLast();

                        if (userProfileSnapshot == null) {
                            return;
                        }

                        // This profile carries only id and lastUpdateCommentId, and goes through
                        // the same pushNewProfile used for full profiles.
                        UserProfile userProfileUpdate = new UserProfile();
                        userProfileUpdate.setId(currentUser.getId());
                        userProfileUpdate.setLastUpdateCommentId(userProfileSnapshot.getId());

                        realtimeService.pushNewProfile(userProfileUpdate);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Applies the same rewrite as updateUserComments to the user's collection documents, limited
     * to the rows of one page requested with 1000, and pushes no realtime progress.
     */
    public void updateUserCollections() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        User currentUser = UserService.getInstance().getCurrentUser();
                        INewsSearchService firestoreService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        Page<UserCollection> collections = firestoreService.searchMyUserCollection(currentUser.getId(), 1000);

                        if (CollectionUtils.isEmpty(collections.getRows())) {
                            return;
                        }

                        Map<String, Object> userUpdate = new HashMap<String, Object>();
                        userUpdate.put("user", JsonUtils.objectToMap(currentUser));

                        for (UserCollection collection : collections.getRows()) {
                            firestoreService.updateDocumentByFields(
                                    firestoreService.getUserCollectionCollectionName(), collection.getId(), userUpdate);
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
