/*
 * PagedAdapter's holder base; bind gets only the position, so subclasses fetch their data
 * themselves.
 */
package br.com.bravefen.govern.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class PagedViewHolder
        extends RecyclerView.ViewHolder {
    public abstract void bind(int position);

    public PagedViewHolder(View view) {
        super(view);
    }
}
