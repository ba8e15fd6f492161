/*
 * Serializable mutable profile of a politician. It holds ids, names, a ballot number, a photo URL,
 * a short description, follow state, a selection flag and a list of current positions, each a
 * CargoAtual with position and party. The constructors of both classes start every non-null string
 * as empty and the position list as empty, and the setters reject null, so those fields never hold
 * null. Ballot number, photo URL and follow state can be null.
 */
package br.com.bravefen.govern.model;

import java.io.Serializable;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class Politico implements Serializable {


    /**
     * One position the politician holds, with its party id and acronym. Both strings start empty.
     */
    public static final class CargoAtual implements Serializable {

        private String descricaoCargo;
        private int idCargo;
        private int idPartido;
        private String siglaPartido;

        public CargoAtual() {
            this.descricaoCargo = "";
            this.siglaPartido = "";
        }

        public final String getDescricaoCargo() {
            return this.descricaoCargo;
        }

        public final int getIdCargo() {
            return this.idCargo;
        }

        public final int getIdPartido() {
            return this.idPartido;
        }

        public final String getSiglaPartido() {
            return this.siglaPartido;
        }

        public final void setDescricaoCargo(String descricaoCargo) {
            Intrinsics.checkParameterIsNotNull(descricaoCargo, "<set-?>");
            this.descricaoCargo = descricaoCargo;
        }

        public final void setIdCargo(int idCargo) {
            this.idCargo = idCargo;
        }

        public final void setIdPartido(int idPartido) {
            this.idPartido = idPartido;
        }

        public final void setSiglaPartido(String siglaPartido) {
            Intrinsics.checkParameterIsNotNull(siglaPartido, "<set-?>");
            this.siglaPartido = siglaPartido;
        }
    }

    /**
     * Starts as Kotlin's shared empty list, which rejects add, so the list is replaced through
     * setCargosAtuais rather than grown in place.
     */
    private List<CargoAtual> cargosAtuais;
    private String descricaoResumida;
    /**
     * Boxed Boolean, so null is a third state distinct from false. Unboxing it directly throws
     * NullPointerException.
     */
    private Boolean estaSeguindo;
    private int idPolitico;
    /**
     * Starts false and changes only through inverteSelecao or setSelecionado.
     */
    private boolean isSelecionado;
    private String nomeNormalizado;
    private String nomePolitico;
    /**
     * Nullable Integer, so unboxing it without a null check throws NullPointerException.
     */
    private Integer numeroUrna;
    private String urlFoto;

    public Politico() {
        this.nomePolitico = "";
        this.descricaoResumida = "";
        this.nomeNormalizado = "";
        this.cargosAtuais = CollectionsKt.emptyList();
    }

    public final List<CargoAtual> getCargosAtuais() {
        return this.cargosAtuais;
    }

    public final String getDescricaoResumida() {
        return this.descricaoResumida;
    }

    public final Boolean getEstaSeguindo() {
        return this.estaSeguindo;
    }

    public final int getIdPolitico() {
        return this.idPolitico;
    }

    public final String getNomeNormalizado() {
        return this.nomeNormalizado;
    }

    public final String getNomePolitico() {
        return this.nomePolitico;
    }

    public final Integer getNumeroUrna() {
        return this.numeroUrna;
    }

    public final String getUrlFoto() {
        return this.urlFoto;
    }

    public final void inverteSelecao() {
        // Toggles the flag, so false becomes true; calling it twice restores the original value.
        this.isSelecionado = !this.isSelecionado;
    }

    public final boolean isSelecionado() {
        return this.isSelecionado;
    }

    public final void setCargosAtuais(List<CargoAtual> cargosAtuais) {
        // Rejects null so that getCargosAtuais never returns null.
        Intrinsics.checkParameterIsNotNull(cargosAtuais, "<set-?>");
        this.cargosAtuais = cargosAtuais;
    }

    public final void setDescricaoResumida(String descricaoResumida) {
        Intrinsics.checkParameterIsNotNull(descricaoResumida, "<set-?>");
        this.descricaoResumida = descricaoResumida;
    }

    public final void setEstaSeguindo(Boolean estaSeguindo) {
        this.estaSeguindo = estaSeguindo;
    }

    public final void setIdPolitico(int idPolitico) {
        this.idPolitico = idPolitico;
    }

    public final void setNomeNormalizado(String nomeNormalizado) {
        Intrinsics.checkParameterIsNotNull(nomeNormalizado, "<set-?>");
        this.nomeNormalizado = nomeNormalizado;
    }

    public final void setNomePolitico(String nomePolitico) {
        Intrinsics.checkParameterIsNotNull(nomePolitico, "<set-?>");
        this.nomePolitico = nomePolitico;
    }

    public final void setNumeroUrna(Integer numeroUrna) {
        this.numeroUrna = numeroUrna;
    }

    public final void setSelecionado(boolean isSelecionado) {
        this.isSelecionado = isSelecionado;
    }

    public final void setUrlFoto(String urlFoto) {
        this.urlFoto = urlFoto;
    }

}
