/*
 * Feed entry that wraps a Usuario profile. It carries the tag "PERFIL_USUARIO" and a fixed
 * timestamp of 0, and getPerfilUsuario returns the object given to the constructor.
 */
package br.com.bravefen.govern.politico;

import br.com.bravefen.govern.model.Usuario;

public class ProfileFeedItem implements FeedItem {

    private Usuario perfilUsuario;

    public ProfileFeedItem(Usuario perfilUsuario) {
        this.perfilUsuario = perfilUsuario;
    }

    public Usuario getPerfilUsuario() {
        return perfilUsuario;
    }

    @Override
    public String getTipo() {
        return "PERFIL_USUARIO";
    }

    @Override
    public long getTimestamp() {
        return 0L;
    }
}
