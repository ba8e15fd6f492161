/*
 * Retrofit endpoints for city data. They fetch politicians and coordinates by city id, look up a
 * City from latitude and longitude, and search cities by text for autocomplete.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.Coordinates;
import br.com.bravefen.govern.model.Politico;
import br.com.bravefen.govern.politico.City;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

public interface CityApi {

    @GET("cidade/{idCidade}/politicos")
    Call<List<Politico>> getPoliticians(@Path("idCidade") int idCidade);

    @GET("cidade/{idCidade}/coordenadas")
    Call<Coordinates> getCoordinates(@Path("idCidade") int idCidade);

    @GET("cidade/porCoordenada")
    Call<City> getCityByCoordinates(@Query("latitude") double latitude, @Query("longitude") double longitude);

    /**
     * Retrofit leaves a null query parameter out of the request URL.
     */
    @GET("cidade/autocomplete")
    Call<List<City>> searchCities(@Query("query") String query);
}
