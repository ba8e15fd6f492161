/*
 * Search result holding a list of politicians and a list of users. Both lists are final and
 * initialized to an empty list, so a freshly built instance returns empty, non-null lists.
 */
package br.com.bravefen.govern.model;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ResultadoBusca {

    private final List<Politico> politicos = CollectionsKt.emptyList();
    private final List<Usuario> usuarios = CollectionsKt.emptyList();

    public final List<Politico> getPoliticos() {
        return this.politicos;
    }

    public final List<Usuario> getUsuarios() {
        return this.usuarios;
    }

}
