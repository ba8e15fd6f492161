package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.PoliticalAsset;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import java.util.List;

/**
 * Candidacy endpoints, keyed by candidacy id.
 */
public interface CandidacyApi {

    @GET("candidatura/{idCandidatura}/bens")
    Call<List<PoliticalAsset>> getAssets(@Path("idCandidatura") int idCandidatura);
}
