/* Stand-in for Firebase Firestore (not served here): the increment and delete markers of a write. */
package com.google.firebase.firestore;

public final class FieldValue {
    /** The amount to add, or null to delete the field. */
    final Long increment;

    private FieldValue(Long increment) {
        this.increment = increment;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }

    public static FieldValue delete() {
        return new FieldValue(null);
    }
}
