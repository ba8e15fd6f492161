/*
 * Common base for feed row holders; its package-private constructor keeps subclasses in this
 * package.
 */
package br.com.bravefen.govern.actions;

import android.view.View;

import br.com.bravefen.govern.adapter.base.PagedViewHolder;

public abstract class ItemViewHolder extends PagedViewHolder {

    ItemViewHolder(final View itemView) {
        super(itemView);
    }
}
