// Stand-in for Play services' com.google.android.gms.tasks.Task, written for this project. The
// stand-ins that return one (FirebaseAuth) hand back a task that has already completed.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<T> {
    public abstract boolean isSuccessful();

    /** Why the task failed, or null when it succeeded. */
    public abstract Exception getException();

    /** Calls listener with this task on the main looper once the task is complete. */
    public abstract Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener);
}
