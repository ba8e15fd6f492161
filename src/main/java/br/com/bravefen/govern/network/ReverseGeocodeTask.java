/*
 * Looks up the address of a LatLng on a background thread with Android's Geocoder and hands the
 * first match to a callback on the UI thread. Several cases yield null: no point, no Geocoder, the
 * context is gone, no match, or a lookup error. Null is logged where relevant and then dropped, so
 * the callback runs only on success.
 */
package br.com.bravefen.govern.network;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Asynchronous task for reverse geocoding
 */
public final class ReverseGeocodeTask extends AsyncTask<LatLng, Void, Address> {

    public static final class Companion {
        private Companion() {
        }

        public final String getTag() {
            return TAG;
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * Held weakly so that a pending lookup doesn't keep the context alive; the lookup is skipped
     * once the context has been collected.
     */
    private final WeakReference<Context> contextRef;
    private final Function1<Address, Unit> callback;

    private static final String TAG;

    static {
        TAG = ReverseGeocodeTask.class.getName();
    }

    public ReverseGeocodeTask(Context context, Function1<? super Address, Unit> callback) {
        super();
        // Stored through a raw cast because the field's type parameter is narrower than the
        // constructor's wildcard.
        this.callback = (Function1)callback;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected Address doInBackground(LatLng... params) {
        if (params.length == 0) {
            Log.e(Companion.getTag(), "No LatLng provided");
            return null;
        }
        if (!Geocoder.isPresent()) {
            Log.w(Companion.getTag(), "No Geocoder present");
            return null;
        }
        // Only the first point is used, and any extra arguments are ignored.
        LatLng latLng = params[0];
        try {
            Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            // Asks for at most one result; this call blocks, which is why it runs in
            // doInBackground.
            List<Address> addresses = new Geocoder(context).getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (Exception e) {
            Log.e(Companion.getTag(), "Error geocoding LatLng", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Address address) {
        // Null results are dropped, so callers get no signal when the lookup fails.
        if (address != null) {
            callback.invoke(address);
        }
    }

}
