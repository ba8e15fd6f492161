/*
 * Retrofit endpoints for reports. They fetch one Report by id, list DenunciaLocal entries around a
 * latitude and longitude within the raio radius, list the categories, and create a report from
 * multipart data.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.CategoriaDenuncia;
import br.com.bravefen.govern.model.DenunciaLocal;
import br.com.bravefen.govern.politico.Report;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

public interface ReportApi {

    @GET("denuncia/{idDenuncia}")
    Call<Report> getReport(@Path("idDenuncia") int idDenuncia);

    @GET("denuncia/porRegiao")
    Call<List<DenunciaLocal>> getReportsByRegion(@Query("latitude") double latitude, @Query("longitude") double longitude,
                                                 @Query("raio") int radius);

    @GET("denuncia/categorias")
    Call<List<CategoriaDenuncia>> getReportCategories();

    /**
     * Like PostApi.createPost, it takes a prebuilt MultipartBody and returns no body.
     */
    @POST("denuncia/")
    Call<Void> createReport(@Body MultipartBody reportData);
}
