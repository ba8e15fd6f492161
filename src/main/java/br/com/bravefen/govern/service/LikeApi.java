/*
 * Retrofit endpoint that sends a post's reaction as a CurtidaStatus body to that post's like path
 * and expects no response body.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.CurtidaStatus;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface LikeApi {

    @POST("post/{idPost}/curtida")
    Call<Void> likePost(@Path("idPost") int idPost, @Body CurtidaStatus likeState);
}
