/*
 * Carries only a city id, set once through the constructor.
 */
package br.com.bravefen.govern.model;

public class CidadeRef {
    private int idCidade;

    public CidadeRef(int idCidade) {
        this.idCidade = idCidade;
    }

    public int getIdCidade() {
        return this.idCidade;
    }
}
