/*
 * Holds the Realm schema versions 3 and 4; RealmMigrations acts only when the old version equals
 * OLD_VERSION.
 */
package com.nortazo.tamarind.repository.conf;

public final class RealmConst {
    public final static long OLD_VERSION = 3;
    public final static long CURRENT_VERSION = 4;
}
