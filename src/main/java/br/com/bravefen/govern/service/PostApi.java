/*
 * Retrofit endpoints for posts. They fetch one FeedItem by a full URL, by id or by hash id, create
 * a post from multipart data, delete a post, and report abuse with a category.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.CategoriaAbuso;
import br.com.bravefen.govern.politico.FeedItem;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface PostApi {

    @GET
    Call<FeedItem> getPostByUrl(@Url String url);

    /**
     * idPost is a boxed Integer here, unlike the primitive int in deletePost and reportPostAbuse.
     */
    @GET("post/{idPost}")
    Call<FeedItem> getPost(@Path("idPost") Integer idPost);

    @GET("post/hash/{hashId}")
    Call<FeedItem> getPostByHash(@Path("hashId") String hashId);

    @POST("post/")
    Call<Void> createPost(@Body MultipartBody postData);

    @DELETE("post/{idPost}")
    Call<Void> deletePost(@Path("idPost") int idPost);

    @POST("post/{idPost}/reportarAbuso")
    Call<Void> reportPostAbuse(@Path("idPost") int idPost, @Body CategoriaAbuso category);
}
