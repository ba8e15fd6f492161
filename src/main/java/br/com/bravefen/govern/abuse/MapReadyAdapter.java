package br.com.bravefen.govern.abuse;

/**
 * Hands each map received in a() straight to the wrapped function, unchanged.
 */
final class MapReadyAdapter implements com.google.android.gms.maps.e_2 {
    private final c.d.a.b_2 callback;

    MapReadyAdapter(c.d.a.b_2 callback) {
        super();
        this.callback = callback;
    }

    @Override
    public final void a(com.google.android.gms.maps.c_2 map) {
        this.callback.a(map);
    }
}
