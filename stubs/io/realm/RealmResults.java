/* Stand-in for Realm's RealmResults (io.realm; not loadable here): a snapshot list of query results
 * whose elements are the stored objects themselves. */
package io.realm;

import java.util.ArrayList;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    RealmResults() {
    }
}
