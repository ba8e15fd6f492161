/*
 * Retrofit endpoint that posts an AvaliacaoCandidatura as the JSON body of a vote.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.AvaliacaoCandidatura;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface VoteApi {

    @POST("voto")
    Call<Void> sendVote(@Body AvaliacaoCandidatura vote);
}
