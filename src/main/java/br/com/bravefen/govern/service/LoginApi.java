/*
 * Retrofit endpoints that exchange social sign-in AuthorizationData, from Facebook or Google, for
 * a Sessao.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.AuthorizationData;
import br.com.bravefen.govern.model.Sessao;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LoginApi {

    @POST("login/facebook")
    Call<Sessao> loginWithFacebook(@Body AuthorizationData authorizationData);
    @POST("login/google")
    Call<Sessao> loginWithGoogle(@Body AuthorizationData authorizationData);
}
