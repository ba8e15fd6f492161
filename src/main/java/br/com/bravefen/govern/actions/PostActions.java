package br.com.bravefen.govern.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.b.q;
import android.support.v4.b.v;
import android.widget.Toast;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.abuse.ComentariosFragment;
import br.com.bravefen.govern.abuse.ReportAbuseDialog;
import br.com.bravefen.govern.activity.PerfilUsuarioActivity;
import br.com.bravefen.govern.activity.PostActivity;
import br.com.bravefen.govern.network.CallExtensionsKt;
import br.com.bravefen.govern.network.Result;
import br.com.bravefen.govern.network.ShareHelper;
import br.com.bravefen.govern.politico.ContentType;
import br.com.bravefen.govern.politico.Post;
import br.com.bravefen.govern.service.LikeController;
import br.com.bravefen.govern.service.PostApi;

import c.d.b.i;
import c.g_2;

import java.io.Serializable;

/**
 * Post actions launch through the fragment when one is given, otherwise through the activity. The
 * constructor accepts either, but at least one must be non-null.
 */
public final class PostActions {

    public static final Companion Companion = new Companion();
    /**
     * Results from openPost come back with this code. ProfileFragment compares it with
     * getRequestCode(), so it must stay different from any request code the host uses itself, such
     * as 1.
     */
    private static int requestCode = 101;
    private final LikeController likes;
    private final PostApi postService;
    private final q fragment;
    private final android.support.v7.app.c_2 activity;

    public static final class Companion {
        private Companion() {}

        public final int getRequestCode() {
            return PostActions.requestCode;
        }
    }

    public PostActions(LikeController salvadorCurtida, PostApi postService,
           q fragment,
           android.support.v7.app.c_2 activity) {
        this.likes = salvadorCurtida;
        this.postService = postService;
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * The startActivityForResult overload that takes an options Bundle exists only from API 16.
     * Older devices start the activity without the options.
     */
    private final void startIntent(Intent intent, int requestCode, Bundle options) {
        if (this.fragment != null) {
            fragment.a(intent, requestCode, options);
        } else if (Build.VERSION.SDK_INT >= 16) {
            this.activity.startActivityForResult(intent, requestCode, options);
        } else {
            this.activity.startActivityForResult(intent, requestCode);
        }

    }

    public final void openProfile(Post post) {
        // Prefer the fragment's context, fall back to the activity
        Context uiContext = fragment != null ? fragment.k() : null;
        if (uiContext == null) {
            uiContext = (Context) activity;
        }
        Intent intent = new Intent(uiContext, PerfilUsuarioActivity.class);
        intent.putExtra("idUsuario", post.getIdUsuario());
        if (this.fragment != null) {
            this.fragment.a(intent);
        } else {
            this.activity.startActivity(intent);
        }

    }

    /**
     * The adapter position travels with the post so the returned result can replace the item at
     * that same position.
     */
    public final void openPost(Post post, int adapterPosition) {
        Context uiContext = fragment != null ? fragment.k() : null;
        if (uiContext == null) {
            uiContext = (Context) activity;
        }
        Intent intent = new Intent(uiContext, PostActivity.class);
        intent.putExtra("post", (Serializable)post);
        intent.putExtra("adapterPosition", adapterPosition);
        this.startIntent(intent, requestCode, (Bundle)null);
    }

    public final void deletePost(Post post, c.d.a.a_2<g_2> callback) {
        Context uiContext = fragment != null ? fragment.k() : null;
        if (uiContext == null) {
            uiContext = (Context) activity;
        }
        // The callback runs only on Result.Success. A failure only shows a toast.
        CallExtensionsKt.enqueueWithResult(postService.deletePost(post.getIdPost()),
                (c.d.a.b_2) new PostDeleteCallback(uiContext, callback));
    }

    /**
     * Liking an already liked post clears the state. Any other state, including a dislike, becomes
     * a like. The state is changed before likes.likePost so the call sends the new value.
     */
    public final void toggleLike(Post post) {
        if (post.getSituacaoCurtida() == Post.LikeState.CURTIDA) {
            post.setSituacaoCurtida(Post.LikeState.NENHUM);
        } else {
            post.setSituacaoCurtida(Post.LikeState.CURTIDA);
        }

        likes.likePost(post);
    }

    public final void openComments(Post post, int adapterPosition) {
        ComentariosFragment comentarios =
                ComentariosFragment.Companion.newInstance(post.getIdPost(), adapterPosition);
        if (this.fragment != null) {
            comentarios.a(fragment, 0);
            comentarios.a(fragment.n(), "postComentarios");
        } else {
            comentarios.a(this.activity.f(), "postComentarios");
        }

    }

    /**
     * This mirrors toggleLike. A second dislike clears the state, and a like is replaced by a
     * dislike.
     */
    public final void toggleDislike(Post post) {
        if (post.getSituacaoCurtida() == Post.LikeState.NAO_CURTIDA) {
            post.setSituacaoCurtida(Post.LikeState.NENHUM);
        } else {
            post.setSituacaoCurtida(Post.LikeState.NAO_CURTIDA);
        }

        likes.likePost(post);
    }

    public final void reportPost(Post post) {
        // Falls back to the activity's manager when there is no fragment or it yields none.
        v manager = fragment != null ? fragment.n() : null;
        if (manager == null) {
            manager = activity.f();
        }
        ReportAbuseDialog.Companion.newInstance(ContentType.POST, post.getIdPost()).a(manager,
                "reportar_abuso");
    }

    public final void sharePost(Post post) {
        Context uiContext = fragment != null ? fragment.k() : null;
        if (uiContext == null) {
            uiContext = (Context) activity;
        }
        Intent intent = ShareHelper.createSharePostIntent(post, uiContext);
        if (this.fragment != null) {
            fragment.a(intent);
        } else {
            this.activity.startActivity(intent);
        }

    }

    /**
     * Adapts the Result of the delete call to the one-argument function that enqueueWithResult
     * expects.
     */
    static final class PostDeleteCallback extends i implements c.d.a.b_2 {
        final Context context;
        final c.d.a.a_2<g_2> callback;

        PostDeleteCallback(Context context, c.d.a.a_2<g_2> callback) {
            super(1);
            this.context = context;
            this.callback = callback;
        }

        @Override
        public Object a(Object v) {
            this.onDeleteResponse((Result<Void>)v);
            return g_2.a;
        }

        /**
         * A result that is neither Success nor Failure is ignored.
         */
        public final void onDeleteResponse(Result<Void> response) {
            if (response instanceof Result.Success) {
                // 1 is Toast.LENGTH_LONG.
                Toast.makeText(context, R.string.conteudo_excluido, 1).show();
                callback.d_();
            } else if (response instanceof Result.Failure) {
                Toast.makeText(context, R.string.erro_excluir_conteudo, 1).show();
            }

        }
    }
}
