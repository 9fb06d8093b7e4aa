/* Stand-in for Realm's RealmConfiguration (io.realm; the served realm-android's native library is
 * Android-only and cannot load here): names the JSON file in the app's files dir that holds a realm. */
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {
    final File file;

    private RealmConfiguration(File file) {
        this.file = file;
    }

    public static class Builder {
        private final Context context;
        private String name = "default.realm";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** Kept for the callers: the JSON file has no schema, so there is nothing to migrate. */
        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(context.getFilesDir(), name + ".json"));
        }
    }
}
