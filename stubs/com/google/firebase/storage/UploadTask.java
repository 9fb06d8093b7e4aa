/* Stand-in for Firebase Storage's UploadTask (not served here): a finished upload, passing on the served Task of the write. */
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Firebase's UploadTask has a TaskSnapshot result, progress listeners, pause and cancel. This one
 * has a Void result and is already finished when the caller gets it.
 */
public class UploadTask extends Task<Void> {
    private final Task<Void> task;

    UploadTask(Task<Void> task) {
        this.task = task;
    }

    public Task<Void> addOnFailureListener(OnFailureListener l) { return task.addOnFailureListener(l); }

    public Task<Void> addOnFailureListener(Activity a, OnFailureListener l) { return task.addOnFailureListener(a, l); }

    public Task<Void> addOnFailureListener(Executor e, OnFailureListener l) { return task.addOnFailureListener(e, l); }

    public Task<Void> addOnSuccessListener(OnSuccessListener<? super Void> l) { return task.addOnSuccessListener(l); }

    public Task<Void> addOnSuccessListener(Activity a, OnSuccessListener<? super Void> l) { return task.addOnSuccessListener(a, l); }

    public Task<Void> addOnSuccessListener(Executor e, OnSuccessListener<? super Void> l) { return task.addOnSuccessListener(e, l); }

    public Exception getException() { return task.getException(); }

    public Void getResult() { return task.getResult(); }

    public <X extends Throwable> Void getResult(Class<X> type) throws X { return task.getResult(type); }

    public boolean isCanceled() { return task.isCanceled(); }

    public boolean isComplete() { return task.isComplete(); }

    public boolean isSuccessful() { return task.isSuccessful(); }
}
