/* Stand-in for Realm's RealmObject (io.realm, old realm-android API with removeFromRealm(); the
 * served library's native part is Android-only and cannot load here). */
package io.realm;

import java.util.List;

public abstract class RealmObject {
    /** The rows this object is stored in, or null while it is not in a realm; never serialized. */
    transient List<RealmObject> table;

    public void removeFromRealm() {
        table.removeIf(o -> o == this);
        table = null;
    }
}
