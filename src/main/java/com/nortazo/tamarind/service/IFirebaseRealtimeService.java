/*
 * Declares realtime-database operations for category lookup, and per user the last profile and
 * last name or photo change times. It also covers comments per book and user backups. Lookups that
 * can find nothing return Optional, and write methods may throw ISearchException or
 * IMaintenanceException.
 */
package com.nortazo.tamarind.service;

import com.nortazo.tamarind.exception.IMaintenanceException;
import com.nortazo.tamarind.exception.ISearchException;
import com.nortazo.tamarind.model.Category;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.UserBackup;
import com.nortazo.tamarind.model.UserProfile;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;
import java.util.Optional;

public interface IFirebaseRealtimeService {

    Optional<Category> getCategoryById(String categoryId);

    long getChangeNameLastTime(String userId);

    long getChangePhotoLastTime(String userId);

    Optional<UserProfile> getLastProfile(String userId);

    void pushNewProfile(UserProfile userProfile) throws ISearchException, IMaintenanceException;

    /**
     * Results come through the given Firebase listener callbacks rather than as return values;
     * receiveNewComment works the same way for one book.
     */
    void receiveNewProfile(ChildEventListener childEventListener);

    void pushNewComment(Comment newComment) throws ISearchException, IMaintenanceException;

    void receiveNewComment(String bookId, ValueEventListener valueEventListener);

    Optional<UserBackup> getLastBackupById(String backupId);

    void pushUserBackup(UserBackup userBackup) throws ISearchException, IMaintenanceException;

    void updateUserBackup(String userId, Map<String, Object> updateMap) throws ISearchException, IMaintenanceException;

    void deleteUserBackup(String userId) throws ISearchException, IMaintenanceException;
}
