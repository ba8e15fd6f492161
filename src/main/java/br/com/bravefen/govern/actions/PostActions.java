/*
 * Carries out post actions from a feed, started from either a fragment or an activity: opening the
 * profile, the post and its comments, liking, disliking, deleting, reporting and sharing. When a
 * fragment is given it is used to start screens and show dialogs, so results and the comments
 * target reach it; otherwise the activity is used. openPost starts PostActivity with the request
 * code exposed through Companion, which the host's onActivityResult matches. Like and dislike
 * change the post's state locally and then hand the post to LikeController.
 */
package br.com.bravefen.govern.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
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

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class PostActions {

    public static final Companion Companion = new Companion();
    /**
     * Read through Companion.getRequestCode so hosts can recognise the PostActivity result.
     */
    private static int requestCode = 101;
    private final LikeController likes;
    private final PostApi postService;
    private final Fragment fragment;
    /**
     * At least one of fragment and activity must be non-null; the fragment is used when both are
     * given.
     */
    private final AppCompatActivity activity;

    public static final class Companion {
        private Companion() {}

        public final int getRequestCode() {
            return PostActions.requestCode;
        }
    }

    public PostActions(LikeController salvadorCurtida, PostApi postService,
           Fragment fragment,
           AppCompatActivity activity) {
        this.likes = salvadorCurtida;
        this.postService = postService;
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * The activity overload that takes options exists only from API 16, so older devices start
     * without the options.
     */
    private final void startIntent(Intent intent, int requestCode, Bundle options) {
        if (this.fragment != null) {
            fragment.startActivityForResult(intent, requestCode, options);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.activity.startActivityForResult(intent, requestCode, options);
        } else {
            this.activity.startActivityForResult(intent, requestCode);
        }

    }

    public final void openProfile(Post post) {
        // Prefer the fragment's context, fall back to the activity
        Context uiContext = fragment != null ? fragment.getContext() : null;
        // A fragment that is not attached gives a null context, which also falls back to the
        // activity.
        if (uiContext == null) {
            uiContext = activity;
        }
        Intent intent = new Intent(uiContext, PerfilUsuarioActivity.class);
        intent.putExtra("idUsuario", post.getIdUsuario());
        if (this.fragment != null) {
            this.fragment.startActivity(intent);
        } else {
            this.activity.startActivity(intent);
        }

    }

    public final void openPost(Post post, int adapterPosition) {
        Context uiContext = fragment != null ? fragment.getContext() : null;
        if (uiContext == null) {
            uiContext = activity;
        }
        Intent intent = new Intent(uiContext, PostActivity.class);
        // The host's onActivityResult reads these two extras back to replace the row the post was
        // opened from.
        intent.putExtra("post", post);
        intent.putExtra("adapterPosition", adapterPosition);
        this.startIntent(intent, requestCode, null);
    }

    public final void deletePost(Post post, Function0<Unit> callback) {
        Context uiContext = fragment != null ? fragment.getContext() : null;
        if (uiContext == null) {
            uiContext = activity;
        }
        // The callback runs only after a successful delete; either outcome shows a long toast in
        // uiContext.
        CallExtensionsKt.enqueueWithResult(postService.deletePost(post.getIdPost()),
                new PostDeleteCallback(uiContext, callback));
    }

    /**
     * A post that is already liked goes back to NENHUM; any other state, including NAO_CURTIDA,
     * becomes CURTIDA. The post is changed before LikeController receives it.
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
                ComentariosFragment.Factory.newInstance(post.getIdPost(), adapterPosition);
        // With a fragment, it is set as the dialog's target so the dialog can reach it, as
        // ProfileFragment's onComentariosChanged expects.
        if (this.fragment != null) {
            comentarios.setTargetFragment(fragment, 0);
            comentarios.show(fragment.getFragmentManager(), "postComentarios");
        } else {
            comentarios.show(this.activity.getSupportFragmentManager(), "postComentarios");
        }

    }

    /**
     * Mirrors toggleLike: a post already marked NAO_CURTIDA goes back to NENHUM, and any other
     * state becomes NAO_CURTIDA.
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
        // Falls back to the activity's manager when there is no fragment or when the fragment
        // returns no manager.
        FragmentManager manager = fragment != null ? fragment.getFragmentManager() : null;
        if (manager == null) {
            manager = activity.getSupportFragmentManager();
        }
        ReportAbuseDialog.Companion.newInstance(ContentType.POST, post.getIdPost()).show(manager,
                "reportar_abuso");
    }

    public final void sharePost(Post post) {
        Context uiContext = fragment != null ? fragment.getContext() : null;
        if (uiContext == null) {
            uiContext = activity;
        }
        Intent intent = ShareHelper.createSharePostIntent(post, uiContext);
        if (this.fragment != null) {
            fragment.startActivity(intent);
        } else {
            this.activity.startActivity(intent);
        }

    }

    /**
     * The Function1 given to enqueueWithResult; invoke casts its argument to Result and returns
     * Unit.
     */
    static final class PostDeleteCallback extends Lambda implements Function1 {
        final Context context;
        final Function0<Unit> callback;

        PostDeleteCallback(Context context, Function0<Unit> callback) {
            super(1);
            this.context = context;
            this.callback = callback;
        }

        @Override
        public Object invoke(Object v) {
            this.onDeleteResponse((Result<Void>)v);
            return Unit.INSTANCE;
        }

        public final void onDeleteResponse(Result<Void> response) {
            // Result kinds other than Success and Failure show nothing.
            if (response instanceof Result.Success) {
                Toast.makeText(context, R.string.conteudo_excluido, Toast.LENGTH_LONG).show();
                callback.invoke();
            } else if (response instanceof Result.Failure) {
                Toast.makeText(context, R.string.erro_excluir_conteudo, Toast.LENGTH_LONG).show();
            }

        }
    }
}
