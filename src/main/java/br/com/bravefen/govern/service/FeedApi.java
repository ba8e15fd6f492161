/*
 * Retrofit endpoints for the general feed and a single user's feed, paged by an until timestamp.
 * until is a nullable Long, and Retrofit leaves a null value out of the query string.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.politico.FeedItem;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

public interface FeedApi {

    @GET("feed/")
    Call<List<FeedItem>> getFeed(@Query("until") Long until);
    @GET("feed/usuario/{idUsuario}")
    Call<List<FeedItem>> getUserFeed(@Path("idUsuario") int idUsuario, @Query("until") Long until);
}
