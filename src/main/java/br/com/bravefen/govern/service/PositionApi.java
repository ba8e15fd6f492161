/*
 * Retrofit endpoint that fetches the full Cargo list.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.Cargo;

import retrofit2.Call;
import retrofit2.http.GET;

import java.util.List;

public interface PositionApi {

    @GET("cargo")
    Call<List<Cargo>> getPositions();
}
