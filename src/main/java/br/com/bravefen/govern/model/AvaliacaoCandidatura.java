/*
 * Immutable record pairing a candidacy id and an indicator id with an integer score. All three
 * values are fixed at construction and are exposed only through getters.
 */
package br.com.bravefen.govern.model;

public final class AvaliacaoCandidatura {

    private final int idCandidatura;
    private final int idIndicador;
    private final int nota;

    public AvaliacaoCandidatura(int idCandidatura, int idIndicador, int nota) {
        this.idCandidatura = idCandidatura;
        this.idIndicador = idIndicador;
        this.nota = nota;
    }

    public final int getIdCandidatura() {
        return idCandidatura;
    }

    public final int getIdIndicador() {
        return idIndicador;
    }

    public final int getNota() {
        return nota;
    }
}
