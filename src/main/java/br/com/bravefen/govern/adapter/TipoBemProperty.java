package br.com.bravefen.govern.adapter;

import br.com.bravefen.govern.model.BemPolitico;

import kotlin.jvm.internal.PropertyReference1;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KProperty1;

/**
 * Kotlin property reference to BemPolitico.tipoBem. getName and getSignature must match the
 * getter called in get.
 */
final class TipoBemProperty extends PropertyReference1 {
    public static final KProperty1 TIPO_BEM = new TipoBemProperty();

    @Override
    public KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(BemPolitico.class);
    }

    @Override
    public Object get(Object o) {
        // Throws ClassCastException for anything other than a BemPolitico.
        return ((BemPolitico)o).getTipoBem();
    }

    @Override
    public String getName() {
        return "tipoBem";
    }

    @Override
    public String getSignature() {
        return "getTipoBem()Ljava/lang/String;";
    }
}
