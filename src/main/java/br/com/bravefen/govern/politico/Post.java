/*
 * Mutable serializable model of a feed post, holding its author, text, attachment, city and
 * reaction counters. getTipo returns the fixed tag "POST", and Report extends this class to return
 * its own tag. The reaction state and the two counters stay consistent only when changed through
 * setSituacaoCurtida, which adjusts both counters. LikeController builds a CurtidaStatus from a
 * Post when it sends a like request.
 */
package br.com.bravefen.govern.politico;

import java.io.Serializable;

public class Post implements FeedItem, Serializable {

    private int comentarios;

    private int curtidas;

    /**
     * Final, with no setter, and set to an empty string by the constructor, so no code here gives
     * it another value.
     */
    private final String hashId;

    private int idPost;

    private int idUsuario;

    private int naoCurtidas;

    private String nomeCidade;

    private String nomeUsuario = "";

    /**
     * Starts as NENHUM, so the first setSituacaoCurtida call with CURTIDA or NAO_CURTIDA only
     * increments a counter and decrements none.
     */
    private LikeState situacaoCurtida = LikeState.NENHUM;

    private String texto;

    private long timestamp;

    private String tipoAnexo;

    private String urlAnexo;

    private String urlFotoUsuario;

    private String urlThumbnail;

    private Boolean usuarioVerificado;

    public Post() {
        hashId = "";
    }

    public final int getComentarios() {
        return comentarios;
    }

    public final int getCurtidas() {
        return curtidas;
    }

    public final String getHashId() {
        return hashId;
    }

    public final int getIdPost() {
        return idPost;
    }

    public final int getIdUsuario() {
        return idUsuario;
    }

    public final int getNaoCurtidas() {
        return naoCurtidas;
    }

    public final String getNomeCidade() {
        return nomeCidade;
    }

    public final String getNomeUsuario() {
        return nomeUsuario;
    }

    public final LikeState getSituacaoCurtida() {
        return situacaoCurtida;
    }

    public final String getTexto() {
        return texto;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getTipo() {
        return "POST";
    }

    public final String getTipoAnexo() {
        return tipoAnexo;
    }

    public final String getUrlAnexo() {
        return urlAnexo;
    }

    public final String getUrlFotoUsuario() {
        return urlFotoUsuario;
    }

    public final String getUrlThumbnail() {
        return urlThumbnail;
    }

    public final Boolean getUsuarioVerificado() {
        return usuarioVerificado;
    }

    public final void setComentarios(int comentarios) {
        this.comentarios = comentarios;
    }

    public final void setCurtidas(int curtidas) {
        this.curtidas = curtidas;
    }

    public final void setIdPost(int idPost) {
        this.idPost = idPost;
    }

    public final void setIdUsuario(int idUsuario) {
        this.idUsuario = idUsuario;
    }

    public final void setNaoCurtidas(int naoCurtidas) {
        this.naoCurtidas = naoCurtidas;
    }

    public final void setNomeCidade(String nomeCidade) {
        this.nomeCidade = nomeCidade;
    }

    public final void setNomeUsuario(String nomeUsuario) {
        this.nomeUsuario = nomeUsuario;
    }

    // Moves the like/dislike counters from the previous reaction to the new one
    public final void setSituacaoCurtida(LikeState situacaoCurtida) {
        // Passing the current state again leaves both counters untouched, so repeated calls with
        // the same value have no further effect.
        if (this.situacaoCurtida != situacaoCurtida) {
            // Example: with curtidas=5, naoCurtidas=2 and state CURTIDA, setting NAO_CURTIDA
            // raises naoCurtidas to 3 here, then the next block lowers curtidas to 4.
            if (situacaoCurtida == LikeState.CURTIDA) {
                curtidas++;
            } else if (situacaoCurtida == LikeState.NAO_CURTIDA) {
                naoCurtidas++;
            }
            // Undoes the previous reaction. Setting NENHUM from CURTIDA reaches only this block,
            // so curtidas 5 becomes 4 and nothing is added.
            if (this.situacaoCurtida == LikeState.CURTIDA) {
                curtidas--;
            } else if (this.situacaoCurtida == LikeState.NAO_CURTIDA) {
                naoCurtidas--;
            }
            // Assigned last because both blocks above read the old value from
            // this.situacaoCurtida.
            this.situacaoCurtida = situacaoCurtida;
        }
    }

    public final void setTexto(String texto) {
        this.texto = texto;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setTipoAnexo(String tipoAnexo) {
        this.tipoAnexo = tipoAnexo;
    }

    public final void setUrlAnexo(String urlAnexo) {
        this.urlAnexo = urlAnexo;
    }

    public final void setUrlFotoUsuario(String urlFotoUsuario) {
        this.urlFotoUsuario = urlFotoUsuario;
    }

    public final void setUrlThumbnail(String urlThumbnail) {
        this.urlThumbnail = urlThumbnail;
    }

    @Override
    public String toString() {
        // Leaves out hashId, tipoAnexo, urlThumbnail, urlFotoUsuario and usuarioVerificado.
        return "Post{idPost=" + idPost + ", idUsuario=" + idUsuario + ", nomeUsuario='" + nomeUsuario + "', timestamp="
                + getTimestamp() + ", nomeCidade='" + nomeCidade + "', texto='" + texto + "', urlAnexo='" + urlAnexo
                + "', curtidas=" + curtidas + ", naoCurtidas=" + naoCurtidas + ", comentarios=" + comentarios
                + ", situacaoCurtida=" + situacaoCurtida + "}";
    }

    /**
     * In setSituacaoCurtida, CURTIDA moves curtidas, NAO_CURTIDA moves naoCurtidas, and NENHUM
     * moves neither counter.
     */
    public enum LikeState {
        CURTIDA,
        NAO_CURTIDA,
        NENHUM
    }

    public enum Kind {
        IMAGEM
    }
}
