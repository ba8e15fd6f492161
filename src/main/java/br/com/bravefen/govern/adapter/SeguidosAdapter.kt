/*
 * Flattens a search result of followed users and politicians into one list with section headers,
 * and binds each entry to a row layout chosen by its kind. updateSeguidos rebuilds the whole list,
 * and updateItem swaps a single entry in place. Each holder reads the shared items list by
 * position. Click listeners look up the current position when the click happens and pass the item
 * and that position to the constructor callbacks. The follow button's icon and colours come from
 * one helper driven by a nullable following flag, and that button is hidden on the logged-in
 * user's own row.
 */
package br.com.bravefen.govern.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.adapter.SeguidosAdapter.SeguidosItem.CabecalhoItem
import br.com.bravefen.govern.adapter.SeguidosAdapter.SeguidosItem.PoliticoItem
import br.com.bravefen.govern.adapter.SeguidosAdapter.SeguidosItem.UsuarioItem
import br.com.bravefen.govern.model.Politico
import br.com.bravefen.govern.model.ResultadoBusca
import br.com.bravefen.govern.model.Usuario
import br.com.bravefen.govern.network.Dimens
import br.com.bravefen.govern.network.Session
import br.com.bravefen.govern.politico.User
import com.facebook.drawee.view.SimpleDraweeView

class SeguidosAdapter(private val context: Context,
                      private val itemUsuarioClicado: (Usuario, Int) -> Unit,
                      private val seguirUsuarioClicado: (Usuario, Int) -> Unit,
                      private val itemPoliticoClicado: (Politico, Int) -> Unit,
                      private val seguirPoliticoClicado: (Politico, Int) -> Unit
                      )
    : RecyclerView.Adapter<SeguidosAdapter.SeguidosViewHolder>() {

    /**
     * The only data source for every holder; positions passed to the click callbacks index into
     * this list, so a caller can hand the same position back to updateItem.
     */
    val items: MutableList<SeguidosItem> = mutableListOf()
    /**
     * Read once when the adapter is built and used only to hide the follow button on the current
     * user's own row; a later change of session user is not picked up here.
     */
    val usuarioPreferencias: User = Session.getUser(context)

    /**
     * Being sealed lets getItemViewType match every subtype without an else branch.
     */
    sealed class SeguidosItem {
        class CabecalhoItem(val nome: String) : SeguidosItem()
        class UsuarioItem(val usuario: Usuario) : SeguidosItem()
        class PoliticoItem(val politicoResumido: Politico) : SeguidosItem()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Maps each entry to a view type; for example, a header at position 0 gives tipoCabecalho (1)
     * and a politician gives tipoPolitico (3).
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is SeguidosItem.CabecalhoItem ->   tipoCabecalho
            is SeguidosItem.UsuarioItem ->     tipoUsuario
            is SeguidosItem.PoliticoItem ->    tipoPolitico
        }
    }

    /**
     * Inflates the layout for the view type produced by getItemViewType; any other value throws
     * rather than returning a holder without a bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeguidosViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val holder = when {
            viewType == tipoCabecalho -> {
                val view = inflater.inflate(R.layout.item_seguidos_grupo, parent, false)

                CabecalhoViewHolder(view)
            }
            viewType == tipoUsuario -> {
                // Cria um item para mostrar informações de um usuário
                val view = inflater.inflate(R.layout.item_pessoa, parent, false)

                UsuarioViewHolder(view)
            }
            viewType == tipoPolitico -> {
                val view = inflater.inflate(R.layout.item_politico_seguido, parent, false)

                PoliticoViewHolder(view)
            }
            else -> throw IllegalArgumentException("Tipo desconhecido: $viewType")
        }

        return holder
    }

    override fun onBindViewHolder(holder: SeguidosViewHolder, position: Int) {
        holder.bind(position)
    }

    /**
     * The position must already exist in items, since set on a MutableList does not append. Only
     * that row is redrawn, for example after a follow callback returns an item with an updated
     * following flag.
     */
    fun updateItem(item: SeguidosItem, position: Int) {
        items[position] = item

        notifyItemChanged(position)
    }

    /**
     * Reproduza o resultado de busca de seguidos na lista de views
     * @param seguidos contendo a lista de usuários e políticos encontrados
     */
    fun updateSeguidos(seguidos: ResultadoBusca) {
        // Substitua o conteúdo atual
        items.clear()

        // Cabeçalho usuários
        if (seguidos.usuarios.isNotEmpty()) {
            // A header is added only when its section has entries; 2 users and no politicians give
            // three items: header, user, user.
            items.add(CabecalhoItem(context.getString(R.string.usuarios)))

            // Converte a lista de usuários em itens de listas para poder mostrar na RecyclerView
            items.addAll(seguidos.usuarios.map { UsuarioItem(it) })
        }

        // Cabecalho políticos
        if (seguidos.politicos.isNotEmpty()) {
            // Politicians always come after users; 2 users and 3 politicians give header at 0,
            // users at 1–2, header at 3 and politicians at 4–6, seven items in all.
            items.add(CabecalhoItem(context.getString(R.string.politicos)))

            // Converte a lista de políticos em itens de listas para poder mostrar na RecyclerView
            items.addAll(seguidos.politicos.map { PoliticoItem(it) })
        }

        // Aplica todas as alterações
        notifyDataSetChanged()
    }

    /**
     * Inner, so every subclass can read the adapter's items, callbacks and current user directly.
     */
    abstract inner class SeguidosViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(position: Int)

        fun bindFollowButton(seguir: AppCompatImageButton, following: Boolean?) {
            // Icon, background tint and icon tint
            val icon: Int
            val tintColor: Int
            val background: Int

            val context = seguir.context

            // Only an explicit true counts as following; false and null both show the add-person
            // icon on the theme's normal button colour.
            if (following == true) {
                icon = R.drawable.ic_account_check
                tintColor = ContextCompat.getColor(context, android.R.color.white)
                background = ContextCompat.getColor(context, R.color.colorAccent)
            } else {
                icon = R.drawable.ic_person_add
                tintColor = Dimens.instance.getThemeColor(context, android.R.attr.textColorPrimary)
                background = Dimens.instance.getThemeColor(context, R.attr.colorButtonNormal)
            }

            // Load drawable for icon
            val drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, icon)!!).mutate()
            // The tint goes onto the mutated copy made above, so other uses of the same icon
            // resource keep their own colour.
            DrawableCompat.setTint(drawable, tintColor)

            // Set values
            seguir.setImageDrawable(drawable)
            // The background colour is set through ViewCompat so it also works on platform
            // versions without a native background tint.
            ViewCompat.setBackgroundTintList(seguir, ColorStateList.valueOf(background))
        }
    }

    /**
     * Representa os tipos de visualização tratados por essa Classe
     */
    companion object {
        /**
         * Each of the three kinds has its own value; onCreateViewHolder relies on them being
         * distinct.
         */
        private val tipoCabecalho = 1
        private val tipoUsuario = 2
        private val tipoPolitico = 3
    }

    inner class CabecalhoViewHolder(view: View) : SeguidosViewHolder(view) {
        private val titleView: TextView = view.findViewById(R.id.titulo) as TextView

        override fun bind(position: Int) {
            // Rows without a valid position, or whose entry is not a header, are left unchanged.
            if (position != RecyclerView.NO_POSITION) {
                when (val item = items[position]) {
                    is CabecalhoItem -> { titleView.text = item.nome }
                    else -> {}
                }
            }
        }
    }

    inner class UsuarioViewHolder(view: View) : SeguidosViewHolder(view) {
        private val avatarView: SimpleDraweeView = view.findViewById(R.id.avatar) as SimpleDraweeView
        private val verifiedIcon: ImageView = view.findViewById(R.id.perfilVerificado) as ImageView
        private val nameView: TextView = view.findViewById(R.id.titulo) as TextView
        private val subtitleView: TextView = view.findViewById(R.id.subtitulo) as TextView
        private val followButton: AppCompatImageButton = view.findViewById(R.id.seguir) as AppCompatImageButton

        init {
            // The position is read at click time, not kept from bind, so it follows moves since
            // binding; NO_POSITION while the row is being removed skips the callback.
            view.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    (items[position] as? UsuarioItem)?.let { itemUsuarioClicado(it.usuario, position) }
                }
            }

            followButton.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    (items[position] as? UsuarioItem)?.let { seguirUsuarioClicado(it.usuario, position) }
                }
            }
        }

        override fun bind(position: Int) {
            if (position != RecyclerView.NO_POSITION) {
                // Se for um usuário, pegue o nome
                when (val item = items[position]) {
                    is UsuarioItem -> {
                        val usuario = item.usuario

                        avatarView.setImageURI(usuario.urlFoto)
                        // Only true shows the verified badge; false and null hide it.
                        verifiedIcon.visibility = if (usuario.verificado == true) View.VISIBLE else View.GONE
                        nameView.text = usuario.nomeUsuario
                        // Joins the city name and the state abbreviation with " - ".
                        subtitleView.text = "${usuario.nomeCidade} - ${usuario.siglaEstado}"

                        // Visibility is set in both branches because recycled holders keep the
                        // state from their previous row.
                        if (usuario.idUsuario == usuarioPreferencias.idUsuario) {
                            followButton.visibility = View.GONE
                        } else {
                            followButton.visibility = View.VISIBLE

                            bindFollowButton(followButton, usuario.estaSeguindo)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    inner class PoliticoViewHolder(view: View) : SeguidosViewHolder(view) {
        private val avatarView: SimpleDraweeView = view.findViewById(R.id.avatar) as SimpleDraweeView
        private val titleView: TextView = view.findViewById(R.id.titulo) as TextView
        private val subtitleView: TextView = view.findViewById(R.id.subtitulo) as TextView
        private val followButton: android.support.v7.widget.AppCompatImageButton = view.findViewById(R.id.seguir) as AppCompatImageButton

        init {
            view.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    (items[position] as? PoliticoItem)?.run { itemPoliticoClicado(politicoResumido, position) }
                }
            }

            followButton.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    (items[position] as? PoliticoItem)?.run { seguirPoliticoClicado(politicoResumido, position) }
                }
            }
        }

        override fun bind(position: Int) {
            if (position != RecyclerView.NO_POSITION) {
                (items[position] as? PoliticoItem)?.run {
                    val politico = politicoResumido

                    avatarView.setImageURI(politico.urlFoto)
                    titleView.text = politico.nomePolitico

                    // Exibe somente se tiver texto
                    if (politico.descricaoResumida.isEmpty()) {
                        subtitleView.visibility = View.GONE
                    } else {
                        subtitleView.text = politico.descricaoResumida
                        subtitleView.visibility = View.VISIBLE
                    }

                    // Unlike user rows, politician rows always show the follow button.
                    bindFollowButton(followButton, politico.estaSeguindo)
                }
            }
        }
    }
}
