/*
 * Shows notifications as rows in a paged RecyclerView list. The PagedAdapter base supplies items
 * through getItem and calls getViewType, createItemViewHolder and onNextPageRequested. Each row
 * shows the sender's avatar, a verified badge, the message and a relative time. The title and time
 * stay bold until the notification has been viewed. A tap turns the holder's current position into
 * its item and passes that item to the optional callback.
 */
package br.com.bravefen.govern.adapter

import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.adapter.base.PagedAdapter
import br.com.bravefen.govern.adapter.base.PagedLoader
import br.com.bravefen.govern.adapter.base.PagedViewHolder
import br.com.bravefen.govern.model.Notificacao
import br.com.bravefen.govern.network.Formats
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Items come from PagedAdapter, and loading further pages is forwarded to dataLoader with the
 * given timestamp, which may be null.
 */
class NotificacaoAdapter(
    private val dataLoader: PagedLoader<Notificacao>,
    private val onItemClick: ((Notificacao) -> Unit)?
) : PagedAdapter<Notificacao, NotificacaoAdapter.NotificacaoViewHolder>() {

    companion object {
        /**
         * There is only one row type, so every position reports this value.
         */
        private const val VIEW_TYPE_ITEM = 1
    }

    override fun getViewType(position: Int): Int = VIEW_TYPE_ITEM

    /**
     * The timestamp passes to dataLoader unchanged, including null, so the loader decides what
     * null means.
     */
    override fun onNextPageRequested(timestamp: Long?) {
        dataLoader.loadNextPage(timestamp)
    }

    override fun createItemViewHolder(group: ViewGroup, viewType: Int) = createNotificacaoViewHolder(group, viewType)

    fun createNotificacaoViewHolder(parent: ViewGroup, viewType: Int): NotificacaoViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself. Inflating with the
        // parent still applies the layout params from the item XML.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notificacao, parent, false)
        return NotificacaoViewHolder(view)
    }

    inner class NotificacaoViewHolder(view: View) : PagedViewHolder(view) {
        private val avatar = view.findViewById(R.id.avatar) as SimpleDraweeView
        private val verificadoIcon = view.findViewById(R.id.perfilVerificado) as ImageView
        private val titulo = view.findViewById(R.id.titulo) as TextView
        private val subtitulo = view.findViewById(R.id.subtitulo) as TextView
        init {
            view.setOnClickListener {
                // The position is read when the tap happens, not captured at bind, so a reused
                // holder reports the row it shows now. NO_POSITION, for example during a removal
                // animation, makes the tap do nothing.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = getItem(position)
                    onItemClick?.invoke(item)
                }
            }
        }

        override fun bind(position: Int) {
            val item = getItem(position)
            avatar.setImageURI(item.urlFotoUsuarioNotificador)
            // Comparing with true treats a null flag as not verified. GONE also removes the
            // badge's space from the layout.
            verificadoIcon.visibility = if (item.usuarioNotificadorVerificado == true) View.VISIBLE else View.GONE
            titulo.text = item.mensagem
            val context = subtitulo.context
            subtitulo.text = Formats.formatRelativeTime(context, item.timestamp)
            // Both branches set a style because holders are reused. Without the NORMAL branch, a
            // viewed item bound into a holder that last showed an unread one would stay bold.
            if (item.visualizada) {
                titulo.setTypeface(null, Typeface.NORMAL)
                subtitulo.setTypeface(null, Typeface.NORMAL)
            } else {
                titulo.setTypeface(null, Typeface.BOLD)
                subtitulo.setTypeface(null, Typeface.BOLD)
            }
        }
    }
}
