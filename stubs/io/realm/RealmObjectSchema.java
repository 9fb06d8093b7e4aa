/* Stand-in for Realm's RealmObjectSchema (io.realm; not loadable here): the schema-less JSON store
 * keeps whatever fields an entity class declares, so addField records nothing. */
package io.realm;

public class RealmObjectSchema {
    RealmObjectSchema() {
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }
}
