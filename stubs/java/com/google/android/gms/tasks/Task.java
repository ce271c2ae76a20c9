// Stand-in for com.google.android.gms.tasks.Task (play-services-tasks is served only as an AAR).
// Only the members the app calls; listeners are called on the main looper, as the library does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        // Calls back without waiting; the library waits for the task to complete.
        final Task<TResult> task = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(task);
            }
        });
        return this;
    }
}
