/*
 * Turns Retrofit's two-method Callback into one function that receives a Result. A 2xx response
 * becomes Success. Any other response becomes a Failure holding the error body text. Transport
 * errors, and error bodies that can't be read, become a Failure holding the throwable.
 */
package br.com.bravefen.govern.network;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CallExtensionsKt {

    /**
     * Enqueues the call and delivers its outcome to the callback as a {@link Result}.
     */
    public static final <T> void enqueueWithResult(Call<T> receiver, final Function1<? super Result<? extends T>, Unit> callback) {
        receiver.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // isSuccessful means a status from 200 to 299, so a 204 with a null body still
                // lands here.
                if (response.isSuccessful()) {
                    callback.invoke(new Result.Success<T>(call, response));
                } else {
                    try {
                        ResponseBody errorBody = response.errorBody();
                        if (errorBody == null) {
                            // A missing error body is thrown here so that the catch below reports
                            // it as a throwable failure rather than an error-body one.
                            throw new NullPointerException();
                        }

                        // string() reads the whole body and can throw IOException, which the catch
                        // below also handles.
                        String errorText = errorBody.string();
                        callback.invoke(Result.Failure.Companion.fromErrorBody(call, errorText));
                    } catch (Exception e) {
                        callback.invoke(Result.Failure.Companion.fromThrowable(call, e));
                    }
                }

            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callback.invoke(Result.Failure.Companion.fromThrowable(call, t));
            }
        });
    }
}
