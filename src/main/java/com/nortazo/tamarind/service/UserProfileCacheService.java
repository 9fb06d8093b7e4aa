/*
 * Serves user profiles from the StateRepository cache kept under LAST_USER_PROFILE_ plus the user
 * id, and answers through an Android Handler instead of a return value. getProfileDontFetch only
 * looks in the cache. getProfile looks in the cache and, on a miss, fetches from the remote
 * service on a new thread, replies, and then stores the result. Replies carry WHEN_DONE_SUCCESS
 * with the UserProfile in obj, or WHEN_DONE_FAIL with no object.
 */
package com.nortazo.tamarind.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.UserProfile;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.Optional;

public class UserProfileCacheService {
    private static UserProfileCacheService INSTANCE;
    private Context context;

    /**
     * Codes that the handler passed to either method reads from Message.what.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;

    /**
     * The first call's context is kept; contexts passed to later calls are ignored.
     */
    public static synchronized UserProfileCacheService getInstance(Context context) {
        if (INSTANCE != null) {
            return INSTANCE;
        }
        INSTANCE = new UserProfileCacheService(context);
        return INSTANCE;
    }

    private UserProfileCacheService(Context context) {
        this.context = context;
    }

    /**
     * Never uses the network. A cache hit sends success with the stored profile, and a miss or any
     * read or parse error sends a failure, so each path ends in one message.
     */
    public void getProfileDontFetch(String userId, final Handler whenDone) {
        try {
            StateRepository stateRepository = new StateRepository(context);

            final String profileKey = "LAST_USER_PROFILE_" + userId;
            if (stateRepository.isExists(profileKey)) {
                // No age check is made on the cached JSON: whatever was last saved under the key,
                // for example by the realtime listener, is returned.
                UserProfile oldProfile = JsonUtils.jsonToObject(stateRepository.getValueById(profileKey),
                        new TypeToken<UserProfile>() {
                        });

                Message completeMessage = new Message();
                completeMessage.what = WHEN_DONE_SUCCESS;
                completeMessage.obj = oldProfile;
                // The Handler delivers the message on its own looper's thread, which need not be
                // the caller's.
                whenDone.sendMessage(completeMessage);
            } else {
                Message completeMessage = new Message();
                completeMessage.what = WHEN_DONE_FAIL;
                whenDone.sendMessage(completeMessage);
            }

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);

            Message completeMessage = new Message();
            completeMessage.what = WHEN_DONE_FAIL;
            whenDone.sendMessage(completeMessage);
        }
    }

    /**
     * Follows the same reply rules as getProfileDontFetch, but a cache miss is answered later,
     * after a remote fetch. A cache-hit message is queued before the method returns.
     */
    public void getProfile(String userId, final Handler whenDone) {
        try {
            StateRepository stateRepository = new StateRepository(context);

            final String profileKey = "LAST_USER_PROFILE_" + userId;
            if (stateRepository.isExists(profileKey)) {
                UserProfile oldProfile = JsonUtils.jsonToObject(stateRepository.getValueById(profileKey),
                        new TypeToken<UserProfile>() {
                        });

                Message completeMessage = new Message();
                completeMessage.what = WHEN_DONE_SUCCESS;
                completeMessage.obj = oldProfile;
                whenDone.sendMessage(completeMessage);
                // Returning here stops a cache hit from also starting a fetch.
                return;
            }

            new Thread(new Runnable() {
                public void run() {
                    try {
                        // An empty Optional from the service means there is no such profile: it is
                        // answered with a failure and nothing is cached.
                        Optional<UserProfile> profileOptional =
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getUserProfile(userId);
                        if (profileOptional.isPresent()) {
                            UserProfile newProfile = profileOptional.get();

                            // Success is sent before the profile is cached. If the save then
                            // throws, the error is only logged, so the caller receives one
                            // message.
                            Message completeMessage = new Message();
                            completeMessage.what = WHEN_DONE_SUCCESS;
                            completeMessage.obj = newProfile;
                            whenDone.sendMessage(completeMessage);

                            try {
                                StateRepository stateRepository = new StateRepository(context);
                                RealmState realmState = new RealmState(profileKey, JsonUtils.objectToJson(newProfile));
                                stateRepository.save(realmState);
                            } catch (Exception saveError) {
                                Log.w("TAMARIND", "Unexpected error: " + saveError.getMessage(), saveError);
                            }
                        } else {
                            Message completeMessage = new Message();
                            completeMessage.what = WHEN_DONE_FAIL;
                            whenDone.sendMessage(completeMessage);
                        }
                    } catch (Exception e) {
                        // A failed fetch sends a failure and leaves the cache untouched, so the
                        // next getProfile call for that id tries the remote service again.
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);

                        Message completeMessage = new Message();
                        completeMessage.what = WHEN_DONE_FAIL;
                        whenDone.sendMessage(completeMessage);
                    }
                }
            }).start();

        } catch (Exception e) {
            // Among other cases, reached when reading or parsing the cached entry throws, so such
            // an entry gives a failure rather than a remote fetch.
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);

            Message completeMessage = new Message();
            completeMessage.what = WHEN_DONE_FAIL;
            whenDone.sendMessage(completeMessage);
        }
    }
}
