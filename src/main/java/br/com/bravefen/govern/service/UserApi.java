/*
 * Retrofit endpoints for the signed-in user's profile, Firebase token and location, resolved
 * against the base URL set in NetworkProvider.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.politico.City;
import br.com.bravefen.govern.politico.User;
import br.com.bravefen.govern.model.CidadeRef;
import br.com.bravefen.govern.model.Token;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface UserApi {

    @GET("usuario/eu")
    Call<User> getMe();

    /**
     * Call<Void> endpoints succeed with an empty body, so Success.getBody throws on their results.
     */
    @POST("usuario/atualizarTokenFirebase")
    Call<Void> updateFirebaseToken(@Body Token token);

    @POST("usuario/minhaLocalidade")
    Call<Void> updateLocation(@Body CidadeRef cidadeRef);

    @GET("usuario/minhaLocalidade")
    Call<City> getLocation();
}
