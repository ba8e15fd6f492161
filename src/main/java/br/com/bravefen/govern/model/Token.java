/*
 * Immutable wrapper for a token string. The constructor throws on null, so getToken never returns
 * null.
 */
package br.com.bravefen.govern.model;

import kotlin.jvm.internal.Intrinsics;

public final class Token {

    private final String token;

    public Token(String token) {
        Intrinsics.checkParameterIsNotNull(token, "token");
        this.token = token;
    }

    public final String getToken() {
        return this.token;
    }
}
