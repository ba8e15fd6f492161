/*
 * Retrofit endpoints for comments. Listing and posting take a post id, while reporting abuse and
 * deleting take a comment id. postComment sends a Texto body and returns a Comment; the two
 * comment-id calls return no body.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.CategoriaAbuso;
import br.com.bravefen.govern.model.Texto;
import br.com.bravefen.govern.politico.Comment;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import java.util.List;

public interface CommentApi {

    @GET("post/{idPost}/comentarios")
    Call<List<Comment>> getComments(@Path("idPost") int idPost);

    @POST("post/{idPost}/comentarios")
    Call<Comment> postComment(@Path("idPost") int idPost, @Body Texto text);

    /**
     * The path value is the comment's idPostComentario, as returned by
     * Comment.getIdPostComentario, not the post id.
     */
    @POST("comentario/{idPostComentario}/reportarAbuso")
    Call<Void> reportCommentAbuse(@Path("idPostComentario") int idComment, @Body CategoriaAbuso category);

    @DELETE("comentario/{idPostComentario}")
    Call<Void> deleteComment(@Path("idPostComentario") int idComment);
}
