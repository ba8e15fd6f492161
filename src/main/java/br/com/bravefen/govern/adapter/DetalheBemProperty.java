package br.com.bravefen.govern.adapter;

import br.com.bravefen.govern.model.BemPolitico;

import kotlin.jvm.internal.PropertyReference1;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KProperty1;

/**
 * Kotlin property reference to BemPolitico.detalheBem. getName and getSignature must match the
 * getter called in get.
 */
final class DetalheBemProperty extends PropertyReference1 {
    public static final KProperty1 DETALHE_BEM = new DetalheBemProperty();

    @Override
    public KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(BemPolitico.class);
    }

    @Override
    public Object get(Object o) {
        // Throws ClassCastException for anything other than a BemPolitico.
        return ((BemPolitico)o).getDetalheBem();
    }

    @Override
    public String getName() {
        return "detalheBem";
    }

    @Override
    public String getSignature() {
        return "getDetalheBem()Ljava/lang/String;";
    }
}
