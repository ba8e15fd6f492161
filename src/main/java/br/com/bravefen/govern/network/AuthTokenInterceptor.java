/*
 * Adds an X-Auth-Token header carrying the token given at construction to every request that
 * passes through the client, then lets the chain continue.
 */
package br.com.bravefen.govern.network;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * Interceptor to add authentication header.
 */
final class AuthTokenInterceptor implements Interceptor {
    final String token;

    AuthTokenInterceptor(String token) {
        this.token = token;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        // addHeader appends rather than replaces, so a request that already has this header ends
        // up with two values.
        Request request = requestBuilder.addHeader("X-Auth-Token", this.token).build();
        return chain.proceed(request);
    }
}
