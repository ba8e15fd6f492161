// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services base), which can't be
// had here: the result of a Play services call, handed to a callback on the main looper.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    /**
     * Only setResultCallback is offered; the real class also has await and cancel.
     */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
