/*
 * Wraps the outcome of a Retrofit call together with the call itself, so handlers can read the
 * request's method and URL. Success keeps the Response for its body and headers. Failure holds
 * either a throwable or an error body text, depending on which Companion factory built it. The
 * private constructor limits subclasses to these two nested classes.
 */
package br.com.bravefen.govern.network;

import android.util.Log;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Outcome of a call: either a {@link Success} or a {@link Failure}.
 */
public abstract class Result<T> {

    /**
     * Encapsulates a successful response.
     */
    public static final class Success<T> extends Result<T> {
        private final Response<? extends T> response;

        public Success(Call<? extends T> call, Response<? extends T> response) {
            super(call);
            this.response = response;
        }

        /**
         * Throws NullPointerException when the response has no body, as with 204 responses or
         * Call<Void> endpoints.
         */
        public final T getBody() {
            T body = this.response.body();
            if (body == null) {
                throw new NullPointerException();
            }
            return body;
        }

        public final Headers getHeaders() {
            return this.response.headers();
        }
    }

    /**
     * Encapsulates a request failure.
     */
    public static final class Failure<T> extends Result<T> {
        private final Throwable throwable;
        private final String errorBody;

        /**
         * Each factory method sets exactly one of throwable and errorBody and leaves the other
         * null.
         */
        public static final class Factory {
            private Factory() {
            }

            public final <T> Failure<T> fromThrowable(Call<? extends T> call, Throwable throwable) {
                return new Failure<>(call, throwable, null);
            }

            public final <T> Failure<T> fromErrorBody(Call<? extends T> call, String errorBody) {
                return new Failure<>(call, null, errorBody);
            }
        }

        private Failure(Call<? extends T> call, Throwable throwable, String errorBody) {
            super(call);
            this.throwable = throwable;
            this.errorBody = errorBody;
        }

        /**
         * Null for failures built from an error body.
         */
        public final Throwable getThrowable() {
            return this.throwable;
        }

        /**
         * Null for failures built from a throwable.
         */
        public final String getErrorBody() {
            return this.errorBody;
        }

        public final void logError() {
            String method = getCall().request().method();
            HttpUrl url = getCall().request().url();
            // For throwable failures the error body prints as null, and for error-body failures no
            // stack trace is logged.
            Log.w(Failure.class.getName(), "Error executing request: " + method + " " + url + ". Error body: " + this.errorBody, throwable);
        }

        public static final Failure.Factory Companion = new Failure.Factory();

    }

    private final Call<? extends T> call;

    /**
     * Private, so only the nested Success and Failure can extend Result.
     */
    private Result(Call<? extends T> call) {
        this.call = call;
    }

    public final Call<? extends T> getCall() {
        return this.call;
    }
}
