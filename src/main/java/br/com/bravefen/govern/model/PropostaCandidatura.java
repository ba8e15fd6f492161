/*
 * Immutable link between a candidacy, a year and the URL of its proposal. The constructor rejects
 * a null URL, so getUrlProposta never returns null.
 */
package br.com.bravefen.govern.model;

import kotlin.jvm.internal.Intrinsics;

public final class PropostaCandidatura {

    private final int ano;
    private final int idCandidatura;
    private final String urlProposta;

    public PropostaCandidatura(int ano, int idCandidatura, String urlProposta) {
        Intrinsics.checkParameterIsNotNull(urlProposta, "urlProposta");
        this.ano = ano;
        this.idCandidatura = idCandidatura;
        this.urlProposta = urlProposta;
    }

    public final int getAno() {
        return this.ano;
    }

    public final int getIdCandidatura() {
        return this.idCandidatura;
    }

    public final String getUrlProposta() {
        return this.urlProposta;
    }
}
