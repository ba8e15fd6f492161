/*
 * Lists posts as cards, each with an image, an optional city and text, and like, dislike and
 * comment counters. The adapter owns a mutable copy of the given items and casts every entry to
 * Post when binding or handling clicks. Click handlers pass the current Post to PostActions. The
 * caller uses updatePost to write back an edited post or drop a deleted one, which keeps the list
 * in step with what is shown.
 */
package br.com.bravefen.govern.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.actions.PostActions
import br.com.bravefen.govern.politico.FeedItem
import br.com.bravefen.govern.politico.Post
import com.facebook.drawee.view.SimpleDraweeView
import java.util.Locale

class MentionAdapter(
        posts: List<FeedItem>,
        private val acaoPostCallback: PostActions
) : RecyclerView.Adapter<MentionAdapter.MentionViewHolder>() {
    /**
     * toMutableList makes a new list. Updates and removals here don't change the caller's list,
     * and later changes to the caller's list don't appear here.
     */
    val posts  = posts.toMutableList()

    override fun getItemCount() = posts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MentionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_mencao_politico, parent, false)
        return MentionViewHolder(view)
    }

    override fun onBindViewHolder(holder: MentionViewHolder, position: Int) {
        if (position != RecyclerView.NO_POSITION) {
            holder.bind(posts[position] as Post)
        }
    }

    /**
     * A non-null post replaces the entry and rebinds that row. Null removes the entry and shifts
     * every later position down by one. The position must be inside the list, or the list access
     * throws.
     */
    fun updatePost(position: Int, post: Post?) {
        if (post != null) {
            posts[position] = post
            notifyItemChanged(position)
        } else {
            posts.removeAt(position)
            notifyItemRemoved(position)
        }
    }



    inner class MentionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView = itemView.findViewById(R.id.imagem) as SimpleDraweeView
        private val textsContainer = itemView.findViewById<View>(R.id.textos)
        private val locationView = itemView.findViewById(R.id.localizacao) as TextView
        private val textView = itemView.findViewById(R.id.texto) as TextView
        private val likeButton = itemView.findViewById(R.id.curtir) as Button
        private val dislikeButton = itemView.findViewById(R.id.nao_curtir) as Button
        private val commentButton = itemView.findViewById(R.id.comentarios) as Button

        /**
         * Resolved from adapterPosition at click time rather than stored at bind. Because of this,
         * a click still reaches the right post after rows above it were removed. It is null while
         * the row has no position, and then the handlers do nothing.
         */
        private val currentPost: Post?
            get() {
                val position = adapterPosition
                return if (position == RecyclerView.NO_POSITION) null else posts[position] as Post
            }

        init {
            itemView.setOnClickListener {
                currentPost?.let { acaoPostCallback.openPost(it, adapterPosition) }
            }
            likeButton.setOnClickListener {
                currentPost?.let {
                    acaoPostCallback.toggleLike(it)
                    // Rebinds the row so the counters and thumb icons show whatever toggleLike
                    // changed on the Post.
                    notifyItemChanged(adapterPosition)
                }
            }
            dislikeButton.setOnClickListener {
                currentPost?.let {
                    acaoPostCallback.toggleDislike(it)
                    notifyItemChanged(adapterPosition)
                }
            }
            commentButton.setOnClickListener {
                currentPost?.let { acaoPostCallback.openComments(it, adapterPosition) }
            }
        }

        fun bind(post: Post) {
            imageView.setImageURI(post.urlAnexo)
            // When there is neither a city nor text, the whole text block is hidden instead of
            // leaving an empty box.
            if (post.nomeCidade == null && post.texto == null) {
                textsContainer.visibility = View.GONE
            } else {
                textsContainer.visibility = View.VISIBLE
                locationView.visibility = if (post.nomeCidade == null) View.GONE else View.VISIBLE
                locationView.text = post.nomeCidade
                textView.visibility = if (post.texto == null) View.GONE else View.VISIBLE
                // The text gets 7 lines when there is no city line above it and 5 lines when there
                // is one.
                textView.maxLines = if (post.nomeCidade == null) 7 else 5
                textView.text = post.texto
            }

            // Counters are formatted with the default locale, so the digits follow the device
            // settings.
            likeButton.text = String.format(Locale.getDefault(), "%d", post.curtidas)
            if (post.situacaoCurtida == Post.LikeState.CURTIDA) {
                likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_up, 0, 0, 0)
            } else {
                likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_up_outline, 0, 0, 0)
            }

            dislikeButton.text = String.format(Locale.getDefault(), "%d", post.naoCurtidas)
            if (post.situacaoCurtida == Post.LikeState.NAO_CURTIDA) {
                dislikeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_down, 0, 0, 0)
            } else {
                dislikeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_down_outline, 0, 0, 0)
            }

            commentButton.text = String.format(Locale.getDefault(), "%d", post.comentarios)
        }
    }
}
