// Stand-in for com.google.android.gms.tasks.Tasks (Play services tasks), which can't be had here: makes a
// task completed successfully with a result, whose completion listeners run on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<>(result);
    }

    private static final class CompletedTask<TResult> extends Task<TResult> {
        private final TResult result;

        CompletedTask(TResult result) {
            this.result = result;
        }

        @Override
        public boolean isComplete() {
            return true;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public TResult getResult() {
            return result;
        }

        @Override
        public Exception getException() {
            return null;
        }

        @Override
        public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(CompletedTask.this);
                }
            });
            return this;
        }

        @Override
        public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
            // The activity is ignored here, unlike Play services, which drops the listener when
            // the activity stops.
            return addOnCompleteListener(listener);
        }
    }
}
