/*
 * Builds feed rows for a paged list of FeedItem values. getViewType maps each item's class to one
 * of three view-type codes, and createItemViewHolder turns that code into the matching holder.
 * Page requests from the base adapter are passed on to the PagedLoader. Post and profile holders
 * receive this adapter, so they can read items back through it, for example via getPost.
 */
package br.com.bravefen.govern.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import br.com.bravefen.govern.R
import br.com.bravefen.govern.actions.ItemViewHolder
import br.com.bravefen.govern.actions.PostActions
import br.com.bravefen.govern.actions.PostViewHolder
import br.com.bravefen.govern.actions.ProfileViewHolder
import br.com.bravefen.govern.actions.SpacerViewHolder
import br.com.bravefen.govern.actions.UserActionListener
import br.com.bravefen.govern.adapter.base.PagedAdapter
import br.com.bravefen.govern.adapter.base.PagedLoader
import br.com.bravefen.govern.politico.EmptyFeedItem
import br.com.bravefen.govern.politico.FeedItem
import br.com.bravefen.govern.politico.Post
import br.com.bravefen.govern.politico.ProfileFeedItem

class FeedAdapter(
        private val dataLoader: PagedLoader<FeedItem>,
        val postCallback: PostActions?,
        val userActionListener: UserActionListener?
) : PagedAdapter<FeedItem, ItemViewHolder>() {
    /**
     * The codes only need to be distinct. Each one is produced by getViewType and consumed by
     * createItemViewHolder.
     */
    companion object {
        private const val POST = 1
        private const val PERFIL = 2
        private const val PLACEHOLDER = 3
    }

    /**
     * Passes the timestamp, which may be null, to the loader as the point to load the next page from.
     */
    override fun onNextPageRequested(timestamp: Long?) = dataLoader.loadNextPage(timestamp)

    /**
     * Layouts are inflated with attachToRoot false because the recycler view attaches each row
     * itself.
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val viewHolder = when (viewType) {
            POST -> {
                val itemView = inflater.inflate(R.layout.item_feed_post, parent, false)
                PostViewHolder(itemView, this)
            }
            PERFIL -> {
                val itemView = inflater.inflate(R.layout.item_perfil_usuario, parent, false)
                ProfileViewHolder(itemView, this)
            }
            PLACEHOLDER -> {
                // The placeholder row is a bare View with no layout or content, and it is created
                // only for EmptyFeedItem.
                val itemView = View(parent.context)
                SpacerViewHolder(itemView)
            }

            else -> throw IllegalArgumentException("Não é possível criar view para tipo desconhecido")
        }

        return viewHolder
    }

    /**
     * Each item class needs a matching case here and in createItemViewHolder. An unmapped class throws
     * instead of showing a wrong row.
     */
    override fun getViewType(position: Int) = when (val item = getItem(position)) {
        is Post -> POST
        is EmptyFeedItem -> PLACEHOLDER
        is ProfileFeedItem -> PERFIL
        else -> throw IllegalArgumentException("Tipo desconhecido de item: ${item::class.java}")
    }

    /**
     * The caller must pass a position that holds a Post, because any other item type makes the
     * cast throw ClassCastException.
     */
    fun getPost(posicao: Int): Post = getItem(posicao) as Post
}
