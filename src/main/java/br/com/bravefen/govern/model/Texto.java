/*
 * Immutable wrapper around one text string set at construction.
 */
package br.com.bravefen.govern.model;

public class Texto {

    private final String texto;

    public Texto(String texto) {
        this.texto = texto;
    }

    public String getTexto() {
        return this.texto;
    }
}
