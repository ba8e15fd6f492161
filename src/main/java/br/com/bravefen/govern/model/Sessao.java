/*
 * Mutable holder for a session: an authentication token string and the associated User. Each stays
 * null until its setter is called.
 */
package br.com.bravefen.govern.model;

import br.com.bravefen.govern.politico.User;

public class Sessao {
    private String authToken;
    private User usuario;

    public String getAuthToken() {
        return this.authToken;
    }

    public User getUsuario() {
        return this.usuario;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setUsuario(User user) {
        this.usuario = user;
    }
}
