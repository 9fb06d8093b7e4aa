/* Stand-in for Realm's DynamicRealm (io.realm; not loadable here): only what a RealmMigration calls;
 * this stand-in never migrates, so nothing creates one. */
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
