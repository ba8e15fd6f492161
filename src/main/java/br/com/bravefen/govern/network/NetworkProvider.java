package br.com.bravefen.govern.network;

import android.content.Context;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.politico.FeedItem;
import br.com.bravefen.govern.politico.Post;
import br.com.bravefen.govern.politico.Report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

public final class NetworkProvider {

    public static NetworkProvider instance = null;

    private NetworkProvider() {
        instance = this;
    }

    static {
        new NetworkProvider();
    }

    /**
     * Creates a {@link OkHttpClient} with the given context.
     *
     * @param context The current {@link Context}.
     * @return {@link OkHttpClient}
     */
    public final OkHttpClient createHttpClient(Context context) {
        // Connecting gives up after 5 s, and each read waits up to 15 s.
        OkHttpClient.Builder builder = (new OkHttpClient.Builder()).connectTimeout(5L, TimeUnit.SECONDS).readTimeout(15L, TimeUnit.SECONDS);
        // The token is read once here, so a client built before saveToken sends no X-Auth-Token;
        // build a new client after login.
        String tokenId = Session.getTokenId(context);
        if (tokenId != null) {
            builder.addInterceptor(new AuthTokenInterceptor(tokenId));
        }

        // As a network interceptor it runs for each network exchange, after the application-level
        // auth interceptor.
        builder.addNetworkInterceptor(PassThroughInterceptor.instance);
        return builder.build();
    }

    /**
     * Creates a {@link Retrofit} instance with the given context and {@link OkHttpClient}.
     *
     * @param context The current {@link Context}.
     * @param httpClient The HTTP client to be used.
     * @return {@link Retrofit}
     */
    public final Retrofit createRetrofit(Context context, OkHttpClient httpClient) {
        GsonBuilder builder = new GsonBuilder();
        // Applies only to the exact FeedItem type, so deserializing Post or Report inside it does
        // not loop back here.
        builder.registerTypeAdapter(FeedItem.class, new FeedItemDeserializer());
        Gson gson = builder.create();

        return new Retrofit.Builder()
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(context.getString(R.string.urlApi))
                .build();
    }

    /**
     * Picks the concrete feed item type from the "tipo" field.
     */
    private static final class FeedItemDeserializer implements JsonDeserializer<FeedItem> {
        @Override
        public FeedItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jso = json.getAsJsonObject();
            JsonElement tipoJson = jso.get("tipo");
            String tipo = tipoJson == null || tipoJson.isJsonNull() ? null : tipoJson.getAsString();
            if (tipo != null) {
                switch (tipo) {
                    case "POST":
                        return context.deserialize(jso, Post.class);
                    case "DENUNCIA":
                        return context.deserialize(jso, Report.class);
                    default:
                        break;
                }
            }

            // Missing, null or unknown tipo values become null items, so feed lists can contain nulls.
            return null;
        }
    }

}
