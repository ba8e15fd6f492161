/*
 * Mutable option with an id, a name, a description and an opt-out flag. Name and description never
 * hold null, because the full constructor and their setters reject it. The no-argument constructor
 * gets its defaults through the mask constructor.
 */
package br.com.bravefen.govern.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Opcao {

    private int id;
    private String nome;
    private String descricao;
    private boolean optout;

    public Opcao() {
        // Mask 15 is binary 1111, so all four defaults apply: id 0, empty name and description,
        // and optout false. The null arguments passed here are discarded.
        this(0, null, null, false, 15, null);
    }

    public Opcao(int id, String nome, String descricao, boolean optout) {
        Intrinsics.checkParameterIsNotNull(nome, "nome");
        Intrinsics.checkParameterIsNotNull(descricao, "descricao");
        this.id = id;
        this.nome = nome;
        this.descricao = descricao;
        this.optout = optout;
    }

    // Each bit set in mask replaces the matching argument with its default value
    public Opcao(int id, String nome, String descricao, boolean optout, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0 : id, (mask & 2) != 0 ? "" : nome, (mask & 4) != 0 ? "" : descricao, (mask & 8) != 0 ? false : optout);
    }

    public final String getDescricao() {
        return this.descricao;
    }

    public final int getId() {
        return this.id;
    }

    public final String getNome() {
        return this.nome;
    }

    public final boolean getOptout() {
        return this.optout;
    }

    public final void setDescricao(String descricao) {
        Intrinsics.checkParameterIsNotNull(descricao, "<set-?>");
        this.descricao = descricao;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setNome(String nome) {
        Intrinsics.checkParameterIsNotNull(nome, "<set-?>");
        this.nome = nome;
    }

    public final void setOptout(boolean optout) {
        this.optout = optout;
    }
}
