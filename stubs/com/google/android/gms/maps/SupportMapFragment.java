// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps, a renderer), which can't be had
// here: a real support Fragment whose view is a plain, empty FrameLayout (nothing is drawn). getMapAsync
// hands the fragment's one GoogleMap to the callback in a later turn of the main looper, once the
// fragment's view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private static final String OPTIONS_KEY = "MapOptions";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle arguments = new Bundle();
        arguments.putBundle(OPTIONS_KEY, options.toBundle());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        // The view shows only a flat colour fill, where the real fragment would draw map tiles.
        view.setBackgroundColor(0xFFE8E4DA);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pendingCallbacks) {
            deliver(callback);
        }
        pendingCallbacks.clear();
    }

    /**
     * There is no main-thread check here, whereas the real fragment throws IllegalStateException
     * when this is called off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            deliver(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }

    private GoogleMap getMap() {
        if (map == null) {
            Bundle arguments = getArguments();
            map = new GoogleMap(this, GoogleMapOptions.fromBundle(arguments == null ? null : arguments.getBundle(OPTIONS_KEY)));
        }
        return map;
    }
}
