/*
 * Declares uploading a user's avatar from an image Uri, returning an Optional stored Uri and
 * possibly throwing ISearchException or IMaintenanceException.
 */
package com.nortazo.tamarind.service;

import android.net.Uri;

import com.nortazo.tamarind.exception.IMaintenanceException;
import com.nortazo.tamarind.exception.ISearchException;

import java.util.Optional;

public interface IFirebaseStorageService {

    Optional<Uri> uploadAvatar(Uri imageUri, String userId) throws ISearchException, IMaintenanceException;
}
