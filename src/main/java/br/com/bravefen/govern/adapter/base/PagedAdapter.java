/*
 * Base RecyclerView adapter for lists that load in pages. It keeps the loaded items, and it can
 * show a loading footer one position past the last item, with view type 99. Subclasses provide the
 * item view types and holders, and they receive onNextPageRequested with the last item's
 * timestamp, or null when the list is empty. Binding any of the last five positions posts that
 * request.
 */
package br.com.bravefen.govern.adapter.base;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.bravefen.govern.R;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.List;

public abstract class PagedAdapter<T extends PagedItem, VH extends PagedViewHolder> extends RecyclerView.Adapter {

    public static final Companion Companion = new Companion(null);
    private final Handler handler = new Handler();
    private final List<T> items = new ArrayList();
    /**
     * When true, getItemCount reports one extra row, which is the footer at index items.size().
     */
    private boolean showLoader;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public abstract void onNextPageRequested(Long timestamp);

    public final boolean isShowLoader() {
        return this.showLoader;
    }

    /**
     * Returns the live backing list; changing it directly skips the notify calls that the mutators
     * below make.
     */
    public final List<T> getItems() {
        return this.items;
    }

    public final T getItem(int position) {
        return this.items.get(position);
    }

    /**
     * The size is captured before clear so the removal range covers every old row; the footer, if
     * shown, stays.
     */
    public final void clearItems() {
        int itemCount = this.items.size();
        this.items.clear();
        notifyItemRangeRemoved(0, itemCount);
    }

    /**
     * A null item removes the row instead of replacing it. Positions outside the item range,
     * including the footer's, are ignored.
     */
    public final void setItem(int position, T item) {
        if (position >= 0 && position < this.items.size()) {
            if (item != null) {
                this.items.set(position, item);
                notifyItemChanged(position);
                return;
            }
            this.items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * New rows go to index 0 and push existing items and the footer down by list.size().
     */
    public final void prependItems(List<? extends T> list) {
        this.items.addAll(0, list);
        notifyItemRangeInserted(0, list.size());
    }

    /**
     * Example: with 10 items, appending 5 inserts rows 10 to 14; the footer moves to 15.
     */
    public final void appendItems(List<? extends T> list) {
        int size = this.items.size();
        this.items.addAll(list);
        notifyItemRangeInserted(size, list.size());
    }

    /**
     * Only a real change notifies, so repeated calls cannot insert or remove the footer twice. The
     * footer always sits at items.size().
     */
    public final void setShowLoader(boolean showLoader) {
        if (this.showLoader != showLoader) {
            this.showLoader = showLoader;
            int last = this.items.size();
            if (showLoader) {
                notifyItemInserted(last);
            } else {
                notifyItemRemoved(last);
            }
        }
    }

    @Override
    public int getItemCount() {
        int last = this.items.size();
        return this.showLoader ? last + 1 : last;
    }

    // 99 is the view type of the loading footer
    @Override
    public int getItemViewType(int position) {
        return (this.showLoader && position == this.items.size()) ? 99 : getViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolderFor(parent, viewType);
    }

    public abstract int getViewType(int position);

    public abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    public PagedViewHolder createHolderFor(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        PagedViewHolder viewHolder;
        switch (viewType) {
            case 99:
                View view = inflater.inflate(R.layout.item_feed_loader, parent, false);
                viewHolder = new ProgressViewHolder(view);
                break;
            default:
                viewHolder = createItemViewHolder(parent, viewType);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PagedViewHolder) holder, position);
    }

    public void bindViewHolder(PagedViewHolder holder, int position) {
        holder.bind(position);
        // getItemCount includes the footer, so with 20 items and no footer, positions 15 to 19
        // trigger a request. Each bind in that window posts another one, so the receiver sees
        // duplicates.
        if (position >= getItemCount() - 5) {
            requestNextPage();
        }
    }

    // Asks for the page that follows the last loaded item
    private final void requestNextPage() {
        // Posting defers the callback until after the current bind, because RecyclerView does not
        // allow adapter changes while it is computing a layout.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                PagedItem lastItem = CollectionsKt.getOrNull(PagedAdapter.this.getItems(), PagedAdapter.this.getItems().size() - 1);
                Long timestamp = lastItem != null ? Long.valueOf(lastItem.getTimestamp()) : null;
                PagedAdapter.this.onNextPageRequested(timestamp);
            }
        });
    }
}
