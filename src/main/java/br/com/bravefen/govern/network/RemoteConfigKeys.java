/*
 * Holds the names of the remote configuration entries for the report map radius, the update delay,
 * the radius for including a report, and the contact e-mail and phone. The static block builds a
 * single instance. Its instance initializer fills the static key fields, and its constructor
 * publishes the object in instance. Callers then read the keys through the getters on
 * RemoteConfigKeys.instance.
 */
package br.com.bravefen.govern.network;

/**
 * Holder for the application configuration keys.
 */
public final class RemoteConfigKeys {

    /**
     * Must stay above the static block; if declared below it, this null would overwrite the
     * instance the constructor just set.
     */
    public static RemoteConfigKeys instance = null;
    
    static {
        // Runs once, at class initialization. The object is kept only because the constructor
        // assigns it to instance.
        new RemoteConfigKeys();
    }

    private RemoteConfigKeys() {
        instance = this;
    }

    /**
     * These fields must keep no initializers: an initializer would run after the static block and
     * wipe the values set during construction.
     */
    private static String mapRadiusKey;
    private static String updateDelayKey;
    private static String includeRadiusKey;
    private static String contactEmailKey;
    private static String contactPhoneKey;

    public final String getMapRadiusKey() {
        return mapRadiusKey;
    }

    public final String getUpdateDelayKey() {
        return updateDelayKey;
    }

    public final String getIncludeRadiusKey() {
        return includeRadiusKey;
    }

    public final String getContactEmailKey() {
        return contactEmailKey;
    }

    public final String getContactPhoneKey() {
        return contactPhoneKey;
    }

    {
        // This initializer runs as part of the constructor call from the static block, before the
        // constructor body assigns instance.
        mapRadiusKey = "raio_mapa_denuncias";
        updateDelayKey = "delay_atualizacao_denuncias";
        includeRadiusKey = "raio_mapa_incluir_denuncia";
        contactEmailKey = "email_fale_conosco";
        contactPhoneKey = "telefone_fale_conosco";
    }
}
