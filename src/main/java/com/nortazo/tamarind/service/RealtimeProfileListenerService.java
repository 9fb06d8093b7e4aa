/*
 * Keeps a local copy of user profiles in step with the Firebase realtime database. runCheck checks
 * a config switch on a background thread and, when the switch is on, registers a child listener
 * through the service from RealtimeServiceFactory. Each added or changed child is read as a
 * UserProfile, turned into JSON and saved in StateRepository under LAST_USER_PROFILE_ plus the
 * profile id. UserProfileCacheService reads that same key, so its later lookups see the latest
 * pushed profile.
 */
package com.nortazo.tamarind.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.UserProfile;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

public class RealtimeProfileListenerService {
    /**
     * Used to open a StateRepository for each event; the listener holds this instance for as long
     * as it stays registered.
     */
    private Context context;

    public RealtimeProfileListenerService(Context context) {
        this.context = context;
    }

    public void runCheck() {
        // The setting check and the listener registration run off the calling thread, so runCheck
        // returns before either has happened.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // When realtime profiles are switched off, no listener is registered and
                    // nothing is cached.
                    if (!ConfigCacheService.getSettingEnableRealtimeUserProfile()) {
                        return;
                    }
                    RealtimeServiceFactory.pickService().receiveNewProfile(new ChildEventListener() {
                        public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                            try {
                                UserProfile newProfile = snapshot.getValue(UserProfile.class);
                                StateRepository stateRepository = new StateRepository(context);

                                // For id u42 the key is LAST_USER_PROFILE_u42; every event for the
                                // same id uses the same key.
                                String profileKey = "LAST_USER_PROFILE_" + newProfile.getId();

                                RealmState realmState = new RealmState(profileKey, JsonUtils.objectToJson(newProfile));
                                stateRepository.save(realmState);
                            } catch (Exception e) {
                                // A snapshot that cannot be read as a profile, or a failed save,
                                // is logged and only that event is dropped; the exception stays
                                // inside the callback, so the listener remains registered.
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }

                        // Handled exactly like an added child: the changed profile is saved under
                        // the same per-id key.
                        public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                            try {
                                UserProfile newProfile = snapshot.getValue(UserProfile.class);
                                StateRepository stateRepository = new StateRepository(context);

                                String profileKey = "LAST_USER_PROFILE_" + newProfile.getId();

                                RealmState realmState = new RealmState(profileKey, JsonUtils.objectToJson(newProfile));
                                stateRepository.save(realmState);
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }

                        public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                        }

                        public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                        }

                        public void onCancelled(@NonNull DatabaseError error) {
                        }
                    });
                } catch (Exception e) {
                    // Reached when reading the setting or registering the listener throws; in that
                    // case no listener is in place.
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }
}
