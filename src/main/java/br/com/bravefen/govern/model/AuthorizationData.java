/*
 * Immutable holder for one authorization token string, set once in the constructor and only read
 * afterwards.
 */
package br.com.bravefen.govern.model;

public class AuthorizationData {
    private final String authorizationToken;

    public AuthorizationData(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getAuthorizationToken() {
        return this.authorizationToken;
    }
}
