/*
 * Retrofit endpoints for user profiles. They read a profile by id, read and submit the user's own
 * profile edit, search profiles and list popular ones, and follow or unfollow a user. They also
 * list a user's followers and the users they follow.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.AtualizacaoPerfilRequest;
import br.com.bravefen.govern.model.AtualizacaoPerfilResponse;
import br.com.bravefen.govern.model.ResultadoBusca;
import br.com.bravefen.govern.model.Usuario;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

public interface ProfileApi {

    @GET("perfil/{idUsuario}")
    Call<Usuario> getProfile(@Path("idUsuario") int idUser);

    @GET("perfil/edicao")
    Call<AtualizacaoPerfilResponse> getEditProfile();

    /**
     * Shares the perfil/edicao path with getEditProfile but takes an AtualizacaoPerfilRequest and
     * returns a Usuario, not an AtualizacaoPerfilResponse.
     */
    @POST("perfil/edicao")
    Call<Usuario> updateProfile(@Body AtualizacaoPerfilRequest profileUpdateRequest);

    @GET("perfil/autocomplete")
    Call<List<Usuario>> searchProfiles(@Query("query") String query);

    @GET("perfil/populares")
    Call<List<Usuario>> getPopularProfiles();

    @POST("perfil/{idUsuario}/seguir")
    Call<Usuario> follow(@Path("idUsuario") int idUser);

    @POST("perfil/{idUsuario}/deixarDeSeguir")
    Call<Usuario> unfollow(@Path("idUsuario") int idUser);

    @GET("perfil/{idUsuario}/seguidores")
    Call<List<Usuario>> getFollowers(@Path("idUsuario") int idUser);

    /**
     * Unlike getFollowers, which returns a List of Usuario, this result comes wrapped in a
     * ResultadoBusca.
     */
    @GET("perfil/{idUsuario}/seguidos")
    Call<ResultadoBusca> getFollowing(@Path("idUsuario") int idUser);
}
