/*
 * Sends a post's current reaction to the server and tells the user when this fails. likePost
 * builds a CurtidaStatus from the post and enqueues the call through enqueueWithResult.
 * LikeResponseHandler then receives the Result. A success does nothing, while a failure is logged
 * and shown as a short toast using the stored Context.
 */
package br.com.bravefen.govern.service;

import android.content.Context;
import android.widget.Toast;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.model.CurtidaStatus;
import br.com.bravefen.govern.network.CallExtensionsKt;
import br.com.bravefen.govern.network.Result;
import br.com.bravefen.govern.politico.Post;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class LikeController {
    @NotNull
    private final Context context;
    @NotNull
    private final LikeApi likeService;

    public LikeController(@NotNull Context context, @NotNull LikeApi curtidaService) {
        this.context = context;
        this.likeService = curtidaService;
    }

    /**
     * The post is not modified here. The request carries whatever reaction state the post holds at
     * the moment of the call.
     */
    public final void likePost(@NotNull Post post) {
        CallExtensionsKt.enqueueWithResult(this.likeService.likePost(post.getIdPost(),
                new CurtidaStatus(post)), (Function1) new LikeResponseHandler());
    }

    final class LikeResponseHandler implements Function1<Result<Void>, Unit> {
        LikeResponseHandler() {
        }

        @Override
        public Unit invoke(Result<Void> response) {
            onResponse(response);
            // Kotlin's Function1 must return a value, so the handler returns Unit.INSTANCE.
            return Unit.INSTANCE;
        }

        public final void onResponse(@NotNull Result<Void> response) {
            // Only a Failure result reaches the log and toast; a Success, or any other Result
            // subtype, is ignored.
            if (!(response instanceof Result.Success) && response instanceof Result.Failure) {
                ((Result.Failure) response).logError();
                Toast.makeText(context, R.string.erro_curtida, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
