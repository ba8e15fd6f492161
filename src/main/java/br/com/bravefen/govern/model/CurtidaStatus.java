/*
 * Reads the like state from a post once, at construction, and keeps that value. A null post throws
 * NullPointerException.
 */
package br.com.bravefen.govern.model;

import br.com.bravefen.govern.politico.Post;

public class CurtidaStatus {

    private final Post.LikeState situacaoCurtida;

    public CurtidaStatus(Post post) {
        this.situacaoCurtida = post.getSituacaoCurtida();
    }

    public Post.LikeState getSituacaoCurtida() {
        return this.situacaoCurtida;
    }
}
