/*
 * Retrofit endpoints that fetch the current TermoUso and record acceptance of a terms document by
 * its id.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.TermoUso;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface TermsApi {
    @GET("termo/atual")
    Call<TermoUso> getCurrentTerms();

    @POST("termo/{idTermo}")
    Call<Void> acceptTerms(@Path("idTermo") int idTerms);
}
