/*
 * Shows one feed post in a row view and sends the row's taps to the adapter's postCallback. Views
 * are looked up once, when the holder is built. Each listener reads adapterPosition at tap time
 * and gets the post from the adapter, so one holder serves whichever post it shows at that moment.
 * The options popup sends the chosen item back to onMenuItemClick on this same holder. bind sets
 * both the shown and the hidden case of every optional view, so a reused row keeps nothing from
 * its previous post.
 */
package br.com.bravefen.govern.actions

import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.adapter.FeedAdapter
import br.com.bravefen.govern.network.Formats
import br.com.bravefen.govern.network.Session
import br.com.bravefen.govern.politico.Post
import br.com.bravefen.govern.politico.Report
import com.facebook.drawee.view.SimpleDraweeView
import java.util.Locale

/**
 * Needs the FeedAdapter for three things: to look up posts by position, to reach postCallback, and
 * to edit its items list after a delete.
 */
class PostViewHolder constructor(view: View, private val adapter: FeedAdapter)
    : ItemViewHolder(view), PopupMenu.OnMenuItemClickListener {

    private val categoryText: TextView = view.findViewById(R.id.tituloDenuncia)
    private val categoryIndicator: View = view.findViewById(R.id.indicadorDenuncia)
    private val avatar: SimpleDraweeView = view.findViewById(R.id.avatar)
    private val verifiedBadge: ImageView = view.findViewById(R.id.perfilVerificado)
    private val title: TextView = view.findViewById(R.id.titulo)
    private val subtitle: TextView = view.findViewById(R.id.subtitulo)
    private val optionsButton: ImageButton = view.findViewById(R.id.opcoes)
    private val content: TextView = view.findViewById(R.id.conteudo)
    private val image: SimpleDraweeView = view.findViewById(R.id.imagem)
    private val likeButton: Button = view.findViewById(R.id.curtir)
    private val dislikeButton: Button = view.findViewById(R.id.nao_curtir)
    private val commentsButton: Button = view.findViewById(R.id.comentarios)

    init {
        view.setOnClickListener {
            // The position is read at tap time rather than saved in bind, because rows shift after
            // inserts and removals. While the row is being removed or laid out, the position is
            // NO_POSITION and the tap is ignored.
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val post = adapter.getPost(position)
                adapter.postCallback?.openPost(post, position)
            }
        }
        avatar.setOnClickListener {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val post = adapter.getPost(position)
                adapter.postCallback?.openProfile(post)
            }
        }
        optionsButton.setOnClickListener {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val post = adapter.getPost(position)

                // The current user's own posts get a different options menu
                val menu = if (Session.getUser(it.context).idUsuario == post.idUsuario) R.menu.post_proprio
                else R.menu.post_outros

                val popup = PopupMenu(it.context, optionsButton, Gravity.END)
                popup.inflate(menu)
                // Passing this means onMenuItemClick handles the chosen entry. That method reads
                // adapterPosition again when the entry is picked, not when the menu opened.
                popup.setOnMenuItemClickListener(this)
                popup.show()
            }
        }
        likeButton.setOnClickListener {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val post = adapter.getPost(position)
                adapter.postCallback?.toggleLike(post)
                // notifyItemChanged makes the adapter call bind again for this row, so the count
                // and icon show whatever toggleLike changed on the post.
                adapter.notifyItemChanged(position)
            }
        }
        dislikeButton.setOnClickListener {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val post = adapter.getPost(position)
                adapter.postCallback?.toggleDislike(post)
                adapter.notifyItemChanged(position)
            }
        }
        commentsButton.setOnClickListener {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val post = adapter.getPost(position)
                adapter.postCallback?.openComments(post, position)
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Returns true only for the three item ids handled below. An unknown id or a missing
        // position returns false.
        var handled = false
        val position = adapterPosition
        if (position != RecyclerView.NO_POSITION) {
            val post = adapter.getPost(position)
            when (item.itemId) {
                R.id.reportarAbuso -> {
                    adapter.postCallback?.reportPost(post)
                    handled = true
                }
                R.id.excluir -> {
                    // Once deleted, drop the post from the list
                    adapter.postCallback?.deletePost(post) {
                        adapter.items.remove(post)
                        adapter.notifyItemRemoved(position)
                    }
                    handled = true
                }
                R.id.compartilharPost -> {
                    adapter.postCallback?.sharePost(post)
                    handled = true
                }
            }
        }
        return handled
    }

    override fun bind(position: Int) {
        val post = adapter.getPost(position)
        // Only Report posts show the category label and strip. The strip is green when benfeitoria
        // is true and red otherwise.
        if (post is Report) {
            categoryText.text = post.nomeCategoria
            categoryIndicator.setBackgroundResource(if (post.benfeitoria) R.color.buttonGreen else R.color.buttonRed)
            categoryText.visibility = View.VISIBLE
            categoryIndicator.visibility = View.VISIBLE
        } else {
            categoryText.visibility = View.GONE
            categoryIndicator.visibility = View.GONE
        }
        avatar.setImageURI(post.urlFotoUsuario)
        title.text = post.nomeUsuario
        // usuarioVerificado is nullable, and null is treated the same as false, so the badge is
        // hidden.
        if (post.usuarioVerificado != null && post.usuarioVerificado!!) {
            verifiedBadge.visibility = View.VISIBLE
        } else {
            verifiedBadge.visibility = View.GONE
        }
        val context = itemView.context
        // The subtitle is the relative time, with " - " and the city added when nomeCidade is set.
        // A post with no city shows only the time.
        var subTitleString: CharSequence = Formats.formatRelativeTime(context, post.timestamp)
        if (post.nomeCidade != null)
            subTitleString = "$subTitleString - ${post.nomeCidade}"
        subtitle.text = subTitleString

        if (post.texto != null) {
            content.text = post.texto
            content.visibility = View.VISIBLE
        } else {
            content.visibility = View.GONE
        }

        if (post.urlAnexo != null) {
            // The view loads urlThumbnail, while urlAnexo only decides whether an image is shown.
            // With an image, the text is cut to 2 lines; without one, it gets 5.
            image.setImageURI(post.urlThumbnail)
            image.visibility = View.VISIBLE
            content.maxLines = 2
        } else {
            image.visibility = View.GONE
            content.maxLines = 5
        }

        // Counts are formatted as plain integers with the default locale. situacaoCurtida can
        // match at most one of the two states, so at most one thumb icon is filled.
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

        // Only the comment count is shown here. Tapping the button passes the post and its
        // position to openComments.
        commentsButton.text = String.format(Locale.getDefault(), "%d", post.comentarios)
    }

}
