package br.com.bravefen.govern.abuse;

/**
 * Hands each map received in onMapReady() straight to the wrapped function, unchanged.
 */
final class MapReadyAdapter implements com.google.android.gms.maps.OnMapReadyCallback {
    private final kotlin.jvm.functions.Function1<com.google.android.gms.maps.GoogleMap, kotlin.Unit> callback;

    MapReadyAdapter(kotlin.jvm.functions.Function1<com.google.android.gms.maps.GoogleMap, kotlin.Unit> callback) {
        super();
        this.callback = callback;
    }

    @Override
    public final void onMapReady(com.google.android.gms.maps.GoogleMap map) {
        this.callback.invoke(map);
    }
}
