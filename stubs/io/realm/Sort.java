/* Stand-in for Realm's Sort (io.realm; not loadable here). */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
