/* Stand-in for Realm's RealmMigration (io.realm; not loadable here). The JSON files of this stand-in
 * have no schema, so no migration is ever run. */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
