/* Stand-in for Realm's FieldAttribute (io.realm; not loadable here). */
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY,
    REQUIRED
}
