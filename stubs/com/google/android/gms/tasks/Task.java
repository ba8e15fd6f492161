// Stand-in for com.google.android.gms.tasks.Task (Play services tasks), which can't be had here: only the
// members the app calls. Tasks.forResult makes the only kind there is here, a task completed successfully.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    /** The listener hears the completion in a later turn of the main looper. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener);
}
