/*
 * Comment model for a post, read only through final getters.
 */
package br.com.bravefen.govern.politico;

public final class Comment {

    private int idPostComentario;

    private int idUsuario;

    private final String nomeUsuario;

    private final String texto;

    private long timestamp;

    private String urlFotoUsuario;

    private Boolean usuarioVerificado;

    /**
     * nomeUsuario and texto are final and set to empty strings here, so no code in this class can
     * change them. The other fields stay at 0, 0L or null until filled externally, and
     * getUsuarioVerificado can return null.
     */
    public Comment() {
        nomeUsuario = "";
        texto = "";
    }

    public final int getIdPostComentario() {
        return idPostComentario;
    }

    public final int getIdUsuario() {
        return idUsuario;
    }

    public final String getNomeUsuario() {
        return nomeUsuario;
    }

    public final String getTexto() {
        return texto;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final String getUrlFotoUsuario() {
        return urlFotoUsuario;
    }

    public final Boolean getUsuarioVerificado() {
        return usuarioVerificado;
    }
}
