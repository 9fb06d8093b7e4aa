/* Stand-in for Firebase Firestore (not served here): one document of the in-process store. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore store;
    final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore store, String collection, String id) {
        this.store = store;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(store.read(this));
    }

    /** Replaces the document with data (a Map or an object of fields). */
    public Task<Void> set(Object data) {
        return set(data, null);
    }

    /** With SetOptions.merge(), nested maps are merged into the stored ones instead of replacing them. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data, SetOptions options) {
        return store.write(this, (Map<String, Object>) FirebaseFirestore.plain(data), options != null, false, null);
    }

    /** Sets the given fields (dotted names are paths into nested maps); fails if the document does not exist. */
    public Task<Void> update(Map<String, Object> fields) {
        return store.write(this, fields, true, true, null);
    }

    public Task<Void> update(String field, Object value) {
        return update(Collections.singletonMap(field, value));
    }

    public Task<Void> delete() {
        store.delete(this);
        return Tasks.forResult(null);
    }
}
