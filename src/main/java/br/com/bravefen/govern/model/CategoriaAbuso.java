/*
 * Wraps a ReportCategory as the name of its enum constant, so the stored value is a plain string
 * fixed at construction.
 */
package br.com.bravefen.govern.model;

import br.com.bravefen.govern.politico.ReportCategory;

import kotlin.jvm.internal.Intrinsics;

public final class CategoriaAbuso {

    private final String categoriaAbuso;

    public CategoriaAbuso(ReportCategory reportCategory) {
        // Throws on a null category before name() would be called on it.
        Intrinsics.checkParameterIsNotNull(reportCategory, "categoriaAbuso");
        this.categoriaAbuso = reportCategory.name();
    }

    public final String getCategoriaAbuso() {
        return this.categoriaAbuso;
    }

}
