/*
 * Builds plain-text share Intents wrapped in a chooser titled with R.string.compartilhar_usando:
 * one shares the app, the other shares a post's web link.
 */
package br.com.bravefen.govern.network;

import android.content.Context;
import android.content.Intent;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.politico.Post;

public final class ShareHelper {

    public static final Intent createShareAppIntent(Context context) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.compartilhar_app_assunto));
        share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.compartilhar_app_texto));

        // The chooser asks the user to pick a target each time instead of going to a default app.
        return Intent.createChooser(share, context.getString(R.string.compartilhar_usando));
    }

    public static final Intent createSharePostIntent(Post post, Context context) {
        // The link joins urlWeb, "/post/" and the post's hash id.
        String url = context.getString(R.string.urlWeb) + "/post/" + post.getHashId();

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, url);

        return Intent.createChooser(share, context.getString(R.string.compartilhar_usando));
    }

}
