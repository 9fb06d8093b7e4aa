/*
 * Wraps the Realtime Database paths used for book comments, user profile updates, user backups and
 * categories. Writes turn models into maps with JsonUtils and block on Tasks.await. Reads fetch
 * one node and map it back to a model. They return Optional.empty or 0 when the node is missing,
 * the setting is off, or anything fails. Writes log failures and rethrow them as ISearchException,
 * while readers and listener registrations only log. Every database operation first consults
 * ConfigCacheService and returns at once when the realtime database is disabled. One instance is
 * created by getInstance and keeps the first URL.
 */
package com.nortazo.tamarind.service.impl;

import android.util.Log;

import com.nortazo.tamarind.exception.IMaintenanceException;
import com.nortazo.tamarind.exception.ISearchException;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.UserBackup;
import com.nortazo.tamarind.model.UserProfile;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.IFirebaseRealtimeService;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;
import java.util.Optional;

public class FirebaseRealtimeServiceImpl implements IFirebaseRealtimeService {

    public static final String BOOK_PREFIX = "book_";
    public static final String USER_BACKUP = "backups";
    public static final String UPDATE_PROFILES = "update_profiles";
    /**
     * Each book keeps a single child with this name that every push merges into, so it holds the
     * latest comment's fields rather than a list of comments.
     */
    public static final String NEWEST_ID = "newest_id";
    public static final String COMMENTS = "comments";
    public static final String UPDATED_TIME = "updatedTime";
    public static final String CATEGORIES = "categories";

    /**
     * Created on first getInstance call; a different URL on later calls is ignored.
     */
    private static IFirebaseRealtimeService INSTANCE = null;

    private String dbUrl;

    public static IFirebaseRealtimeService getInstance(String dbUrl) {
        if (INSTANCE == null) {
            FirebaseRealtimeServiceImpl serviceImpl = new FirebaseRealtimeServiceImpl();
            serviceImpl.setDbUrl(dbUrl);
            INSTANCE = serviceImpl;
        }
        return INSTANCE;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    private DatabaseReference getDatabaseReference(){
        return FirebaseDatabase.getInstance(this.dbUrl).getReference();
    }

    /**
     * Writes to comments/book_<bookId>/newest_id with updateChildren. Fields missing from the new
     * comment's map keep the values left by earlier comments. A disabled setting returns silently,
     * which a caller cannot tell apart from a successful write.
     */
    @Override
    public void pushNewComment(Comment comment) throws ISearchException, IMaintenanceException {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return;
            Map<String, Object> commentMap = JsonUtils.objectToMap(comment);
            Task<Void> updateChildrenTask = getDatabaseReference()
                    .child(COMMENTS)
                    .child(BOOK_PREFIX + comment.getBookId())
                    .child(NEWEST_ID)
                    .updateChildren(commentMap);
            Tasks.await(updateChildrenTask);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    /**
     * Listens on the same node pushNewComment writes. The listener fires once with the current
     * value, then again after each push for that book. Nothing in this class detaches it.
     */
    @Override
    public void receiveNewComment(String bookId, ValueEventListener valueEventListener) {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return;
            getDatabaseReference()
                    .child(COMMENTS).getRef()
                    .child(BOOK_PREFIX + bookId).getRef()
                    .child(NEWEST_ID).getRef()
                    .addValueEventListener(valueEventListener);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Profiles are merged into update_profiles/<profile id>. getLastProfile and the two last-time
     * readers read back this same node.
     */
    @Override
    public void pushNewProfile(UserProfile userProfile) throws ISearchException, IMaintenanceException {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return;
            Map<String, Object> userProfileMap = JsonUtils.objectToMap(userProfile);
            Task<Void> updateChildrenTask = getDatabaseReference()
                    .child(UPDATE_PROFILES)
                    .child(userProfile.getId())
                    .updateChildren(userProfileMap);
            Tasks.await(updateChildrenTask);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    /**
     * A child listener on update_profiles gets onChildAdded for each profile already stored, then
     * further callbacks as pushNewProfile adds or changes profiles.
     */
    @Override
    public void receiveNewProfile(ChildEventListener childEventListener) {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return;
            getDatabaseReference()
                    .child(UPDATE_PROFILES).orderByChild(UPDATED_TIME).getRef()
                    .addChildEventListener(childEventListener);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns empty when the node is missing, the setting is off, or the fetch or conversion
     * throws. The caller cannot tell these cases apart.
     */
    @Override
    public Optional<UserProfile> getLastProfile(String userProfileId) {
        Optional<UserProfile> result = Optional.empty();
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return result;
            Task<DataSnapshot> task = getDatabaseReference()
                    .child(UPDATE_PROFILES)
                    .child(userProfileId)
                    .get();
            DataSnapshot user = Tasks.await(task);
            if(user.exists())
                result = Optional.of(JsonUtils.mapToObject((Map<String, Object>)user.getValue(), UserProfile.class));
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns 0 when the node is missing, the field is unset, the setting is off, or the fetch
     * throws. In every such case 0 stands for no recorded time.
     */
    @Override
    public long getChangePhotoLastTime(String userProfileId) {
        long result = 0L;
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return 0L;
            Task<DataSnapshot> task = getDatabaseReference()
                    .child(UPDATE_PROFILES)
                    .child(userProfileId)
                    .get();
            DataSnapshot user = Tasks.await(task);
            if(user.exists()) {
                UserProfile userProfile = JsonUtils.mapToObject((Map<String, Object>) user.getValue(), UserProfile.class);
                // The field is a boxed Long, and the null check keeps unboxing from throwing when
                // a profile has never stored this time.
                if(userProfile.getChangePhotoLastTime() != null)
                    result = userProfile.getChangePhotoLastTime();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Same lookup and 0 fallback as getChangePhotoLastTime, applied to the name-change time.
     */
    @Override
    public long getChangeNameLastTime(String userProfileId) {
        long result = 0L;
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return 0L;
            Task<DataSnapshot> task = getDatabaseReference()
                    .child(UPDATE_PROFILES)
                    .child(userProfileId)
                    .get();
            DataSnapshot user = Tasks.await(task);
            if(user.exists()) {
                UserProfile userProfile = JsonUtils.mapToObject((Map<String, Object>) user.getValue(), UserProfile.class);
                if(userProfile.getChangeNameLastTime() != null)
                    result = userProfile.getChangeNameLastTime();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Writes to backups/<userId>_latest, so user "u1" lands at backups/u1_latest. setValue
     * replaces the whole node, unlike the merge in updateUserBackup.
     */
    @Override
    public void pushUserBackup(UserBackup userBackup) throws ISearchException, IMaintenanceException {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return;
            Map<String, Object> userBackupMap = JsonUtils.objectToMap(userBackup);
            String latestUserBackupKey = String.format("%s_latest", userBackup.getUserId());
            Task<Void> setValueTask = getDatabaseReference()
                    .child(USER_BACKUP)
                    .child(latestUserBackupKey)
                    .setValue(userBackupMap);
            Tasks.await(setValueTask);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    /**
     * Merges only the given keys into backups/<userId>_latest. Any key mapped to null removes that
     * child from the stored backup.
     */
    @Override
    public void updateUserBackup(String userId, Map<String, Object> userBackupMap) throws ISearchException, IMaintenanceException {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return;
            String latestUserBackupKey = String.format("%s_latest", userId);
            Task<Void> setValueTask = getDatabaseReference()
                    .child(USER_BACKUP)
                    .child(latestUserBackupKey)
                    .updateChildren(userBackupMap);
            Tasks.await(setValueTask);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    /**
     * Removes the node written by pushUserBackup; removing a node that does not exist still
     * completes normally.
     */
    @Override
    public void deleteUserBackup(String userId) throws ISearchException, IMaintenanceException {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return;
            String latestUserBackupKey = String.format("%s_latest", userId);
            Task<Void> removeValue = getDatabaseReference()
                    .child(USER_BACKUP)
                    .child(latestUserBackupKey)
                    .removeValue();
            Tasks.await(removeValue);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    /**
     * Uses id as the full child key under backups. To read what pushUserBackup wrote, the caller
     * passes "<userId>_latest", for example "u1_latest".
     */
    @Override
    public Optional<UserBackup> getLastBackupById(String id) {
        Optional<UserBackup> result = Optional.empty();
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return result;
            Task<DataSnapshot> task = getDatabaseReference()
                    .child(USER_BACKUP)
                    .child(id)
                    .get();
            DataSnapshot lastBackup = Tasks.await(task);
            if(lastBackup.exists())
                result = Optional.of(JsonUtils.mapToObject((Map<String, Object>)lastBackup.getValue(), UserBackup.class));
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Reads categories/<id> and maps the node to a Category; empty on a missing node, a disabled
     * setting or failure.
     */
    @Override
    public Optional<Category> getCategoryById(String id) {
        Optional<Category> result = Optional.empty();
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return result;
            Task<DataSnapshot> task = getDatabaseReference()
                    .child(CATEGORIES)
                    .child(id)
                    .get();
            DataSnapshot categoryResult = Tasks.await(task);
            if(categoryResult.exists())
                result = Optional.of(JsonUtils.mapToObject((Map<String, Object>)categoryResult.getValue(), Category.class));
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return result;
    }
}
