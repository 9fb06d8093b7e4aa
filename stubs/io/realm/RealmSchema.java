/* Stand-in for Realm's RealmSchema (io.realm; not loadable here): the schema-less JSON store has no
 * classes to create, so create() only hands back a builder. */
package io.realm;

public class RealmSchema {
    RealmSchema() {
    }

    public RealmObjectSchema create(String className) {
        return new RealmObjectSchema();
    }
}
