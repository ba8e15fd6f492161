/*
 * Immutable pair of an id and an opt-out choice, fixed at construction.
 */
package br.com.bravefen.govern.model;

public final class Preferencia {

    private final int id;
    private final boolean optout;

    public Preferencia(int id, boolean optout) {
        this.id = id;
        this.optout = optout;
    }

    public final int getId() {
        return this.id;
    }

    public final boolean getOptout() {
        return this.optout;
    }
}
