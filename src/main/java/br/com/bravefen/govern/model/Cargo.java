/*
 * Serializable mutable bean describing a position by id and description, plus a selecionado flag
 * that callers set and read to mark whether the position is picked.
 */
package br.com.bravefen.govern.model;

import java.io.Serializable;

public class Cargo implements Serializable {
    private String descricaoCargo;
    private int idCargo;
    /**
     * Defaults to false until setSelecionado is called.
     */
    private boolean selecionado;

    public String getDescricaoCargo() {
        return this.descricaoCargo;
    }

    public int getIdCargo() {
        return this.idCargo;
    }

    public boolean isSelecionado() {
        return this.selecionado;
    }

    public void setDescricaoCargo(String descricaoCargo) {
        this.descricaoCargo = descricaoCargo;
    }

    public void setIdCargo(int idCargo) {
        this.idCargo = idCargo;
    }

    public void setSelecionado(boolean selecionado) {
        this.selecionado = selecionado;
    }
}
