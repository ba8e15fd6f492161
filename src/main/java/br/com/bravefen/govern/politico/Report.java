/*
 * A post that is also a geolocated report. It inherits every Post field and the reaction-counter
 * logic, and adds a report id, coordinates, a category name and the benfeitoria flag. getTipo
 * returns "DENUNCIA" instead of "POST", so callers that branch on the tag can tell it apart from a
 * plain post.
 */
package br.com.bravefen.govern.politico;

import java.io.Serializable;

public final class Report extends Post implements Serializable {

    private boolean benfeitoria;
    private int idDenuncia;
    /**
     * latitude and longitude default to 0.0 until their setters are called.
     */
    private double latitude;
    private double longitude;
    /**
     * Starts as an empty string rather than null, so getNomeCategoria returns "" until set.
     */
    private String nomeCategoria = "";

    public final boolean getBenfeitoria() {
        return benfeitoria;
    }

    public final int getIdDenuncia() {
        return idDenuncia;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final String getNomeCategoria() {
        return nomeCategoria;
    }

    @Override
    public String getTipo() {
        return "DENUNCIA";
    }

    public final void setBenfeitoria(boolean benfeitoria) {
        this.benfeitoria = benfeitoria;
    }

    public final void setIdDenuncia(int idDenuncia) {
        this.idDenuncia = idDenuncia;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final void setNomeCategoria(String nomeCategoria) {
        this.nomeCategoria = nomeCategoria;
    }
}
