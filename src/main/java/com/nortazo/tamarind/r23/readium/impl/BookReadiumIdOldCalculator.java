/*
 * Derives a reader book id that stays consistent with ids already cached in the state repository
 * under keys prefixed READER_BOOK_ID_CACHE_. It first computes a base id and probes the keys for
 * one that is free or that matches this path. If the repository yields a different cached id for
 * the same path and document id, that cached id is used. Repository errors are logged and the
 * computed id is returned.
 */
package com.nortazo.tamarind.r23.readium.impl;

import android.util.Log;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.r23.readium.IReadiumIdCalculator;
import com.nortazo.tamarind.repository.StateRepository;

import java.util.Optional;

public class BookReadiumIdOldCalculator implements IReadiumIdCalculator {

    @Override
    public long calcReaderBookIdSafe(String fullPathFile, Long libraryItemDocumentId) {
        Long calc = calcReaderBookId(fullPathFile, libraryItemDocumentId);
        Optional<Long> optStateRepo = findOldestReaderBookId(fullPathFile, libraryItemDocumentId);
        // The id recovered from the repository takes precedence over the probed one whenever both
        // exist and differ.
        if (optStateRepo.isPresent() && !optStateRepo.get().equals(calc)) {
            return optStateRepo.get();
        }
        return calc;
    }

    private Optional<Long> findOldestReaderBookId(String fullPathFile, Long libraryItemDocumentId) {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            RealmState realmState = stateRepository.getOldestByValue(fullPathFile, libraryItemDocumentId);
            if (realmState != null) {
                // Strips the key prefix and parses the rest; a non-numeric remainder throws
                // NumberFormatException, which is logged and yields empty.
                return Optional.of(Long.valueOf(realmState.getKey().replace("READER_BOOK_ID_CACHE_", "")));
            }
        } catch (Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
        return Optional.empty();
    }

    private long calcReaderBookId(String fullPathFile, Long libraryItemDocumentId) {
        long calc;
        if (libraryItemDocumentId != null) {
            calc = libraryItemDocumentId;
        } else {
            calc = fullPathFile.hashCode();
        }
        try {
            String startKey;
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            startKey = "READER_BOOK_ID_CACHE_" + calc;
            if (!stateRepository.isExists(startKey)) {
                return calc;
            }
            if (fullPathFile.equals(stateRepository.getValueById(startKey))) {
                return calc;
            }
            // Document ids are probed downward from the negated id, path hashes upward from the
            // hash. For document id 42 whose key holds another path, -42 is returned only if its
            // key holds this path; otherwise -43, -44 and onward are tried until a key is free or
            // holds this path. For a path hash, probing starts at hash plus one.
            int control = (libraryItemDocumentId != null) ? -1 : 1;
            calc = (libraryItemDocumentId != null) ? calc * -1 : calc;
            // Step through neighbouring ids until a free key or one cached for this file is found
            for (String value = stateRepository.getValueById("READER_BOOK_ID_CACHE_" + calc); !fullPathFile.equals(value); value = stateRepository.getValueById(startKey)) {
                calc += control;
                startKey = "READER_BOOK_ID_CACHE_" + calc;
                if (!stateRepository.isExists(startKey)) {
                    return calc;
                }
            }
            return calc;
        } catch (Exception e) {
            // Returns whichever id had been reached when the repository failed.
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
            return calc;
        }
    }
}
