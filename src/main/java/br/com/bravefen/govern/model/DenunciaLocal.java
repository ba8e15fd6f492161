/*
 * Mutable map point for a complaint. It holds an id, a latitude and a longitude as doubles, and a
 * nullable benfeitoria flag. toString prints all four fields on one line.
 */
package br.com.bravefen.govern.model;

public final class DenunciaLocal {

    /**
     * Boxed Boolean, so it stays null until set. Unboxing a null value directly throws
     * NullPointerException.
     */
    private Boolean benfeitoria;
    private int idDenuncia;
    private double latitude;
    private double longitude;

    public final Boolean getBenfeitoria() {
        return this.benfeitoria;
    }

    public final int getIdDenuncia() {
        return this.idDenuncia;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final void setBenfeitoria(Boolean benfeitoria) {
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

    @Override
    public String toString() {
        return "PontosRegiao(idDenuncia=" +  this.idDenuncia + ", latitude=" +  this.latitude + ", longitude=" +  this.longitude + ", benfeitoria=" +  this.benfeitoria + ")";
    }

}
