/*
 * Retrofit endpoint that fetches the full list of Partido.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.Partido;

import retrofit2.Call;
import retrofit2.http.GET;

import java.util.List;

public interface PartyApi {

    @GET("partido")
    Call<List<Partido>> getParties();
}
