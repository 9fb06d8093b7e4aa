/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (not served here): a path in the tree of a
 * FirebaseDatabase stand-in, with writes and listeners.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes change the in-process tree at once and return an already-completed Task, unlike Firebase,
 * whose Task completes only after the server accepts the write.
 */
public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    /**
     * Path segments are not checked here, while Firebase rejects names containing '.', '#', '$',
     * '[' or ']'.
     */
    public DatabaseReference child(String child) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Arrays.asList(child.split("/")));
        return new DatabaseReference(db, childPath);
    }

    public Task<Void> setValue(Object value) {
        db.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(child(entry.getKey()).path, entry.getValue());
        }
        db.write(values);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.watch(path, listener, null);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.watch(path, null, listener);
        return listener;
    }
}
