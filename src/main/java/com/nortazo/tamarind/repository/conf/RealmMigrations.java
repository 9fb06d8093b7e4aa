/*
 * A Realm migration that, on an upgrade from schema version 3, creates ten object classes on the
 * dynamic schema. migrate calls one private method per class. Each method declares its fields in a
 * single builder chain. It catches any exception, for example when the class already exists, and
 * logs a warning, so a failure in one class never stops the others. Any other old version leaves
 * the schema unchanged. equals and hashCode make every instance equal, so Realm configurations
 * that each hold a new RealmMigrations instance still compare equal.
 */
package com.nortazo.tamarind.repository.conf;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class RealmMigrations implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // Only an exact match counts, and newVersion is never read: going from 3 to 4 creates all
        // ten classes, while going from 2 to 4 creates none. None of the classes links to another,
        // so the calls can run in any order.
        if (oldVersion == RealmConst.OLD_VERSION) {
            addAcknowledgePurchase(schema);
            addDownloadedBook(schema);
            addDownloadingFile(schema);
            addFavouriteBook(schema);
            addFavouriteCategory(schema);
            addFavouriteSubject(schema);
            addKeyword(schema);
            addReadingBook(schema);
            addState(schema);
            addSuggestionBook(schema);
        }
    }

    /**
     * A String PRIMARY_KEY must be unique per object. The boxed Long fields without REQUIRED
     * accept null, while the fields marked REQUIRED elsewhere do not.
     */
    private void addAcknowledgePurchase(RealmSchema schema) {
        try {
            schema.create("RealmAcknowledgePurchase")
                    .addField("orderId", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("purchaseToken", String.class)
                    .addField("sate", String.class)
                    .addField("time", Long.class);
        } catch (Exception ex) {
            // getMessage may be null, and the log then reads "null"; the builder chain stops at
            // the failing call, so the fields added before it stay in the schema.
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * totalSize is REQUIRED and therefore non-null, but time is nullable; code that writes these
     * objects must always set totalSize.
     */
    private void addDownloadedBook(RealmSchema schema) {
        try {
            schema.create("RealmDownloadedBook")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("bookData", String.class)
                    .addField("totalSize", Long.class, FieldAttribute.REQUIRED)
                    .addField("status", String.class)
                    .addField("time", Long.class);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * fileSize, downloadSize and time are REQUIRED Longs, so they are stored as non-null values;
     * the descriptive String fields may all be null.
     */
    private void addDownloadingFile(RealmSchema schema) {
        try {
            schema.create("RealmDownloadingFile")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("bookId", String.class)
                    .addField("chapterId", String.class)
                    .addField("fileId", String.class)
                    .addField("fileThumbs", String.class)
                    .addField("fileName", String.class)
                    .addField("fileSize", Long.class, FieldAttribute.REQUIRED)
                    .addField("downloadSize", Long.class, FieldAttribute.REQUIRED)
                    .addField("status", String.class)
                    .addField("note", String.class)
                    .addField("bookData", String.class)
                    .addField("chapterData", String.class)
                    .addField("fileData", String.class)
                    .addField("time", Long.class, FieldAttribute.REQUIRED);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    private void addFavouriteBook(RealmSchema schema) {
        try {
            schema.create("RealmFavouriteBook")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("time", Long.class);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    private void addFavouriteCategory(RealmSchema schema) {
        try {
            schema.create("RealmFavouriteCategory")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("time", Long.class);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    private void addFavouriteSubject(RealmSchema schema) {
        try {
            schema.create("RealmFavouriteSubject")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("time", Long.class);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Keyed by the key string itself, so saving an existing key replaces its record rather than
     * adding a duplicate.
     */
    private void addKeyword(RealmSchema schema) {
        try {
            schema.create("RealmKeyword")
                    .addField("key", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("time", Long.class, FieldAttribute.REQUIRED);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    private void addReadingBook(RealmSchema schema) {
        try {
            schema.create("RealmReadingBook")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("time", Long.class);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * A key-value store with one row per key, where time must always be present.
     */
    private void addState(RealmSchema schema) {
        try {
            schema.create("RealmState")
                    .addField("key", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("value", String.class)
                    .addField("time", Long.class, FieldAttribute.REQUIRED);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    private void addSuggestionBook(RealmSchema schema) {
        try {
            schema.create("RealmSuggestionBook")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("time", Long.class);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Equality depends only on the type, which matches hashCode returning one constant for every
     * instance.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof RealmMigrations;
    }

    @Override
    public int hashCode() {
        return 37;
    }
}
