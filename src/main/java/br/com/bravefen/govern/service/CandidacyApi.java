/*
 * Retrofit endpoint listing the BemPolitico assets of one candidacy, with its id placed in the
 * path.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.BemPolitico;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import java.util.List;

public interface CandidacyApi {

    @GET("candidatura/{idCandidatura}/bens")
    Call<List<BemPolitico>> getAssets(@Path("idCandidatura") int idCandidatura);
}
