/*
 * Network-level interceptor that forwards each request unchanged; NetworkProvider registers this
 * shared instance on every client it builds.
 */
package br.com.bravefen.govern.network;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

/**
 * Network interceptor that proceeds with the request unchanged.
 */
final class PassThroughInterceptor implements Interceptor {

    /**
     * Holds no state, so one instance serves all clients.
     */
    public static final PassThroughInterceptor instance = new PassThroughInterceptor();

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }

}
