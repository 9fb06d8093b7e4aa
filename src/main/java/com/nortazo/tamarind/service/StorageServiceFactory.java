/*
 * Returns the storage service built from the URL in the string resource firebase_storage_uri. The
 * resource is read through MainActivity.mainActivityInstance each time pickService runs.
 */
package com.nortazo.tamarind.service;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.service.impl.FirebaseStorageServiceImpl;
import com.nortazo.tamarind.utils.LangUtils;

public class StorageServiceFactory {
    public static IFirebaseStorageService pickService() {
        String storageUrl = new LangUtils(MainActivity.mainActivityInstance).
                getStringResourceByName("firebase_storage_uri");
        return FirebaseStorageServiceImpl.getInstance(storageUrl);
    }
}
