/*
 * Serializable mutable bean for a political party with an id, a name, a number, an acronym and a
 * selecionado flag for marking it in a selection. The strings stay null until set, the numbers
 * default to 0 and the flag defaults to false.
 */
package br.com.bravefen.govern.model;

import java.io.Serializable;

public class Partido implements Serializable {
    private int idPartido;
    private String nomePartido;
    private int numeroPartido;
    private boolean selecionado;
    private String siglaPartido;

    public int getIdPartido() {
        return this.idPartido;
    }

    public String getNomePartido() {
        return this.nomePartido;
    }

    public int getNumeroPartido() {
        return this.numeroPartido;
    }

    public String getSiglaPartido() {
        return this.siglaPartido;
    }

    public boolean isSelecionado() {
        return this.selecionado;
    }

    public void setIdPartido(int idPartido) {
        this.idPartido = idPartido;
    }

    public void setNomePartido(String nomePartido) {
        this.nomePartido = nomePartido;
    }

    public void setNumeroPartido(int numeroPartido) {
        this.numeroPartido = numeroPartido;
    }

    public void setSelecionado(boolean selecionado) {
        this.selecionado = selecionado;
    }

    public void setSiglaPartido(String siglaPartido) {
        this.siglaPartido = siglaPartido;
    }
}
