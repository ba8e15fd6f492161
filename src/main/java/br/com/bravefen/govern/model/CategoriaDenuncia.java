/*
 * Serializable mutable model of a complaint category with an id, a name and an image URL. The
 * three-argument constructor and both string setters reject null, so name and URL never hold null.
 * The no-argument constructor gets its defaults through the mask constructor.
 */
package br.com.bravefen.govern.model;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CategoriaDenuncia implements Serializable {

    private int idDenunciaCategoria;
    private String nomeCategoria;
    private String urlImagemCategoria;

    public CategoriaDenuncia() {
        // Mask 7 is binary 111, so all three bits are set. The object starts with id 0 and empty
        // strings for name and URL, and the null arguments passed here are discarded.
        this(0, null, null, 7, null);
    }

    public CategoriaDenuncia(int idDenunciaCategoria, String nomeCategoria, String urlImagemCategoria) {
        // Throws on null, so the default values in the mask constructor must be empty strings
        // rather than null.
        Intrinsics.checkParameterIsNotNull(nomeCategoria, "nomeCategoria");
        Intrinsics.checkParameterIsNotNull(urlImagemCategoria, "urlImagemCategoria");
        this.idDenunciaCategoria = idDenunciaCategoria;
        this.nomeCategoria = nomeCategoria;
        this.urlImagemCategoria = urlImagemCategoria;
    }

    // Each bit set in mask replaces the matching argument with its default value
    public CategoriaDenuncia(int idDenunciaCategoria, String nomeCategoria, String urlImagemCategoria, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0 : idDenunciaCategoria, (mask & 2) != 0 ? "" : nomeCategoria, (mask & 4) != 0 ? "" : urlImagemCategoria);
    }

    public final int getIdDenunciaCategoria() {
        return this.idDenunciaCategoria;
    }

    public final String getNomeCategoria() {
        return this.nomeCategoria;
    }

    public final String getUrlImagemCategoria() {
        return this.urlImagemCategoria;
    }

    public final void setIdDenunciaCategoria(int idDenunciaCategoria) {
        this.idDenunciaCategoria = idDenunciaCategoria;
    }

    public final void setNomeCategoria(String nomeCategoria) {
        Intrinsics.checkParameterIsNotNull(nomeCategoria, "<set-?>");
        this.nomeCategoria = nomeCategoria;
    }

    public final void setUrlImagemCategoria(String urlImagemCategoria) {
        Intrinsics.checkParameterIsNotNull(urlImagemCategoria, "<set-?>");
        this.urlImagemCategoria = urlImagemCategoria;
    }
}
