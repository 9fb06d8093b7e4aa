/* Stand-in for Firebase Firestore (not served here): a copy of one stored document as read. */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean exists() {
        return data != null;
    }

    /** The fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data;
    }

    /** Reads a field; a dotted name is a path into nested maps. */
    public Long getLong(String field) {
        Object value = FirebaseFirestore.field(data, field);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }
}
