/*
 * Lists users, each with a follow button. Assigning pessoas swaps the whole list and redraws every
 * row, while updatePessoa replaces one entry and redraws only that row. A tap on a row or on its
 * follow button reports the user and the holder's current position, which a caller can pass back
 * to updatePessoa once the follow state changes. The session user is read once at construction and
 * hides the follow button on that user's own row.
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
import br.com.bravefen.govern.model.Usuario
import br.com.bravefen.govern.network.Dimens
import br.com.bravefen.govern.network.Session
import br.com.bravefen.govern.politico.User
import com.facebook.drawee.view.SimpleDraweeView

class PessoaAdapter(
    context: Context,
    private val itemClicado: (Usuario, adapterPosition: Int) -> Unit,
    private val seguirClicado: (Usuario, adapterPosition: Int) -> Unit
) : RecyclerView.Adapter<PessoaAdapter.PessoaViewHolder>() {

    /**
     * Only assignment notifies the RecyclerView. Adding to or removing from the current list in
     * place redraws nothing until something calls notify.
     */
    var pessoas: MutableList<Usuario> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * This is read once when the adapter is built. Later changes to the session are not seen here.
     */
    val usuario: User = Session.getUser(context)

    /**
     * position must be in 0 until pessoas.size, or MutableList.set throws. Only that row is
     * rebound, so its follow button restyles from the new entry.
     */
    fun updatePessoa(pessoa: Usuario, position: Int) {
        pessoas[position] = pessoa
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = pessoas.size

    override fun onBindViewHolder(holder: PessoaViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PessoaViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pessoa, parent, false)
        return PessoaViewHolder(view)
    }

    inner class PessoaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar = view.findViewById(R.id.avatar) as SimpleDraweeView
        private val verificadoIcon = view.findViewById(R.id.perfilVerificado) as ImageView
        private val titulo = view.findViewById(R.id.titulo) as TextView
        private val subtitulo = view.findViewById(R.id.subtitulo) as TextView
        private val seguirButton = view.findViewById(R.id.seguir) as AppCompatImageButton

        init {
            view.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = pessoas[position]
                    itemClicado(item, position)
                }
            }

            seguirButton.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = pessoas[position]
                    seguirClicado(item, position)
                }
            }
        }

        private fun updateSeguirButton(item: Usuario) {
            // The session user's own row has no follow button. The early return skips the icon and
            // tint setup.
            if (item.idUsuario == usuario.idUsuario) {
                seguirButton.visibility = View.GONE
                return
            }

            // The button is made visible again explicitly because this holder may last have shown
            // the session user's row, where it was hidden.
            seguirButton.visibility = View.VISIBLE

            val context = seguirButton.context

            // A followed user gets a check icon in white on the accent color. Otherwise an
            // add-person icon takes the theme's primary text color on the normal button color.
            val (icon, iconColor, bgColor) = if (item.estaSeguindo) {
                Triple(
                    R.drawable.ic_account_check,
                    ContextCompat.getColor(context, android.R.color.white),
                    ContextCompat.getColor(context, R.color.colorAccent)
                )
            } else {
                Triple(
                    R.drawable.ic_person_add,
                    Dimens.instance.getThemeColor(context, android.R.attr.textColorPrimary),
                    Dimens.instance.getThemeColor(context, R.attr.colorButtonNormal)
                )
            }
            // mutate gives this drawable its own state, so the tint set next is not shared with
            // other rows that load the same icon. The !! throws if the resource cannot be loaded.
            val wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, icon)!!).mutate()
            DrawableCompat.setTint(wrappedDrawable, iconColor)
            seguirButton.setImageDrawable(wrappedDrawable)
            ViewCompat.setBackgroundTintList(
                seguirButton,
                ColorStateList.valueOf(bgColor)
            )
        }

        fun bind(position: Int) {
            // NO_POSITION is -1, which would make the list lookup below throw, so binding stops
            // here.
            if (position == RecyclerView.NO_POSITION) return

            val item = pessoas[position]
            avatar.setImageURI(item.urlFoto)
            verificadoIcon.visibility = if (item.verificado == true) View.VISIBLE else View.GONE
            titulo.text = item.nomeUsuario
            subtitulo.text = item.nomeCidade + " - " + item.siglaEstado
            updateSeguirButton(item)
        }
    }
}
