/*
 * Serializable mutable user profile. It holds ids, name, city and state, bio, photo URL, follower
 * and following counts, a follow flag and a nullable verified flag. The constructor starts name,
 * city name and state acronym as empty strings, and their setters reject null, so these three are
 * never null. Bio, photo URL and verificado may be null. getPrimeiroNomeUsuario derives a first
 * name from the stored full name.
 */
package br.com.bravefen.govern.model;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class Usuario implements Serializable {

    private String bio;
    private boolean estaSeguindo;
    private int idCidade;
    private int idUsuario;
    private String nomeCidade;
    private String nomeUsuario;
    /**
     * Follower and following counts are stored exactly as given, with no range check.
     */
    private int seguidores;
    private int seguidos;
    private String siglaEstado;
    private String urlFoto;
    /**
     * Boxed Boolean, so null is a third state. Unboxing it directly throws NullPointerException.
     */
    private Boolean verificado;

    public Usuario() {
        this.nomeUsuario = "";
        this.nomeCidade = "";
        this.siglaEstado = "";
    }

    public final String getBio() {
        return this.bio;
    }

    public final boolean getEstaSeguindo() {
        return this.estaSeguindo;
    }

    public final int getIdCidade() {
        return this.idCidade;
    }

    public final int getIdUsuario() {
        return this.idUsuario;
    }

    public final String getNomeCidade() {
        return this.nomeCidade;
    }

    public final String getNomeUsuario() {
        return this.nomeUsuario;
    }

    public final String getPrimeiroNomeUsuario() {
        // Splits on single spaces and takes the first piece. "Maria da Silva" gives "Maria" and a
        // name with no space is returned whole. An empty name gives "", and a leading space also
        // gives "" because the first piece is empty.
        return StringsKt.split(this.nomeUsuario, new String[]{" "}, false, 0).get(0);
    }

    public final int getSeguidores() {
        return this.seguidores;
    }

    public final int getSeguidos() {
        return this.seguidos;
    }

    public final String getSiglaEstado() {
        return this.siglaEstado;
    }

    public final String getUrlFoto() {
        return this.urlFoto;
    }

    public final Boolean getVerificado() {
        return this.verificado;
    }

    public final void setBio(String bio) {
        this.bio = bio;
    }

    public final void setEstaSeguindo(boolean estaSeguindo) {
        this.estaSeguindo = estaSeguindo;
    }

    public final void setIdCidade(int idCidade) {
        this.idCidade = idCidade;
    }

    public final void setIdUsuario(int idUsuario) {
        this.idUsuario = idUsuario;
    }

    public final void setNomeCidade(String nomeCidade) {
        Intrinsics.checkParameterIsNotNull(nomeCidade, "<set-?>");
        this.nomeCidade = nomeCidade;
    }

    public final void setNomeUsuario(String nomeUsuario) {
        Intrinsics.checkParameterIsNotNull(nomeUsuario, "<set-?>");
        this.nomeUsuario = nomeUsuario;
    }

    public final void setSeguidores(int seguidores) {
        this.seguidores = seguidores;
    }

    public final void setSeguidos(int seguidos) {
        this.seguidos = seguidos;
    }

    public final void setSiglaEstado(String siglaEstado) {
        Intrinsics.checkParameterIsNotNull(siglaEstado, "<set-?>");
        this.siglaEstado = siglaEstado;
    }

    public final void setUrlFoto(String urlFoto) {
        this.urlFoto = urlFoto;
    }

    public final void setVerificado(Boolean verificado) {
        this.verificado = verificado;
    }
}
