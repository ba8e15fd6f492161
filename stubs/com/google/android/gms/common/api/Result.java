// Stand-in for com.google.android.gms.common.api.Result (Google Play services base), which can't be had
// here: anything a PendingResult delivers carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
