package br.com.bravefen.govern.network;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * Default values for the application configuration keys.
 */
public final class AppDefaults {

    /**
     * Keys come from RemoteConfigKeys, whose class init sets them first. Values stay boxed as
     * Double, Long or String, so readers must ask for those exact types.
     */
    private static final Map<String, Object> DEFAULTS = MapsKt.mapOf(
            TuplesKt.to(RemoteConfigKeys.instance.getMapRadiusKey(), 2500.0),
            TuplesKt.to(RemoteConfigKeys.instance.getUpdateDelayKey(), 2000L),
            TuplesKt.to(RemoteConfigKeys.instance.getIncludeRadiusKey(), 200.0),
            TuplesKt.to(RemoteConfigKeys.instance.getContactEmailKey(), "contato@app.example"),
            TuplesKt.to(RemoteConfigKeys.instance.getContactPhoneKey(), "+55 11 90000-0000")
    );

    public static Map<String, Object> getDefaults() {
        return DEFAULTS;
    }

}
