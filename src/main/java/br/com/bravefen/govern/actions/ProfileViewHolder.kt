/*
 * Fills one RecyclerView row of a feed with a user profile: a blurred-background avatar, the
 * avatar itself, name, city and state, verified badge, bio, follower and following counts, and a
 * follow or edit-profile button. bind reads the Usuario from the adapter's ProfileFeedItem at the
 * given position, fills the static views, then calls showProfile, which styles the button and
 * writes the counts. Click listeners hand the current row's profile to the adapter's
 * userActionListener. updateProfile swaps the adapter's item at the holder's current position, and
 * showProfile can redraw the changing parts. Styling the button needs a logged-in user in Session,
 * otherwise it throws.
 */
package br.com.bravefen.govern.actions

import android.content.Context
import android.content.res.ColorStateList
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.adapter.FeedAdapter
import br.com.bravefen.govern.model.Usuario
import br.com.bravefen.govern.network.Dimens
import br.com.bravefen.govern.network.Formats
import br.com.bravefen.govern.network.ImageLoader
import br.com.bravefen.govern.network.Session
import br.com.bravefen.govern.politico.ProfileFeedItem
import com.facebook.drawee.view.SimpleDraweeView

class ProfileViewHolder(view: View, private val feedAdapter: FeedAdapter) : ItemViewHolder(view) {
    private val avatarBackground: SimpleDraweeView = itemView.findViewById(R.id.avatarFundo) as SimpleDraweeView
    private val avatarImage: SimpleDraweeView = itemView.findViewById(R.id.avatar) as SimpleDraweeView
    private val verifiedBadge: TextView = itemView.findViewById(R.id.perfilVerificado) as TextView
    private val userName: TextView = itemView.findViewById(R.id.nomeUsuario) as TextView
    private val cityName: TextView = itemView.findViewById(R.id.nomeCidade) as TextView
    private val followButton: AppCompatButton = itemView.findViewById(R.id.seguir) as AppCompatButton
    private val bioText: TextView = itemView.findViewById(R.id.bio) as TextView
    private val followersText: TextView = itemView.findViewById(R.id.seguidores) as TextView
    private val followingText: TextView = itemView.findViewById(R.id.seguindo) as TextView

    init {
        // Each click looks the profile up again at click time instead of keeping the one given to
        // bind. Nothing happens when no profile is found or userActionListener is null.
        this.avatarImage.setOnClickListener {
            this.findProfile(adapterPosition)?.let {
                this.feedAdapter.userActionListener?.openImage(it.urlFoto)
            }
        }

        this.followButton.setOnClickListener {
            this.findProfile(adapterPosition)?.let {
                this.feedAdapter.userActionListener?.onFollowClicked(it, this)
            }
        }

        this.followersText.setOnClickListener {
            this.findProfile(adapterPosition)?.let {
                this.feedAdapter.userActionListener?.openFollowers(it)
            }
        }

        this.followingText.setOnClickListener {
            this.findProfile(adapterPosition)?.let {
                this.feedAdapter.userActionListener?.openFollowing(it)
            }
        }
    }

    /**
     * Shows the edit-profile label when the profile belongs to the session user; otherwise it
     * picks a filled accent style when already following, or theme colors for a plain follow
     * button. Throws IllegalStateException when Session has no user, so binding a row needs a
     * logged-in session.
     */
    private fun updateFollowButton(context: Context, usuario: Usuario) {
        val currentUser = Session.getUser(context) ?: throw IllegalStateException("Usuario atual não pode ser null")

        if (currentUser.idUsuario == usuario.idUsuario) {
            followButton.text = context.getString(R.string.editar_perfil)
        } else {
            val text: String
            val textColor: Int
            val backgroundColor: Int

            // Both labels take the profile's first name as a format argument, so only the wording
            // and colors differ between the two states.
            if (usuario.estaSeguindo) {
                /*
                 * Se o usuário estiver seguindo o perfil, exibimos com o fundo preenchido
                 */
                text = context.getString(R.string.seguindo_usuario, usuario.primeiroNomeUsuario)
                textColor = ContextCompat.getColor(followButton.context, android.R.color.white)
                backgroundColor = ContextCompat.getColor(followButton.context, R.color.colorAccent)
            } else {
                /*
                 * Exibe como um botão seguir
                 */
                text = context.getString(R.string.seguir_usuario, usuario.primeiroNomeUsuario)
                textColor = Dimens.instance.getThemeColor(followButton.context, android.R.attr.textColorPrimary)
                backgroundColor = Dimens.instance.getThemeColor(followButton.context, R.attr.colorButtonNormal)
            }
            followButton.text = text
            followButton.setTextColor(textColor)
            // The color goes in as a background tint list, so the button's own background drawable
            // is tinted rather than replaced.
            ViewCompat.setBackgroundTintList(followButton, ColorStateList.valueOf(backgroundColor))
        }
    }

    /**
     * Returns null when the holder has no adapter position, or when the item there is not a
     * ProfileFeedItem; the as? cast yields null instead of throwing for other item types.
     */
    private fun findProfile(position: Int): Usuario? {
        var usuario: Usuario? = null

        if (position != RecyclerView.NO_POSITION) {
            val item = feedAdapter.getItem(position) as? ProfileFeedItem
            item?.let {
                usuario = it.perfilUsuario
            }
        }
        return usuario
    }

    /**
     * Writes only the follow button and the two counts, leaving avatar, name, city and bio as they
     * are; bind calls it as its last step.
     */
    fun showProfile(perfilUsuario: Usuario) {
        val context = this.itemView.context

        updateFollowButton(context, perfilUsuario)

        this.followersText.text = Formats.formatQuantity(context,
                R.plurals.numero_seguidores, perfilUsuario.seguidores)
        this.followingText.text = Formats.formatQuantity(context,
                R.plurals.numero_seguindo, perfilUsuario.seguidos)
    }

    /**
     * Replaces the adapter's item at the holder's current position, so later lookups by
     * findProfile return the new profile. Nothing is stored when the holder has no position, and
     * the row itself is not redrawn here.
     */
    fun updateProfile(novoPerfilUsuario: Usuario) {
        val position = adapterPosition

        if (position != RecyclerView.NO_POSITION) {
            feedAdapter.items[position] = ProfileFeedItem(novoPerfilUsuario)
        }
    }

    /**
     * When no profile is found for the position, every view keeps whatever it showed before.
     */
    override fun bind(position: Int) {
        val usuario = this.findProfile(position)

        usuario?.let {
            ImageLoader.load(this.avatarBackground, it.urlFoto, R.drawable.placeholder_usuario)
            this.avatarImage.setImageURI(it.urlFoto)
            this.userName.text = it.nomeUsuario
            // For example, nomeCidade "Recife" and siglaEstado "PE" give "Recife - PE"; a null
            // value would be printed as "null".
            this.cityName.text = String.format("%s - %s", it.nomeCidade, it.siglaEstado)

            // Comparing with true means a null verificado hides the badge too.
            this.verifiedBadge.visibility = if (it.verificado == true) View.VISIBLE else View.GONE

            // The bio is shown only when it is non-null and non-empty; both other cases hide the
            // view.
            it.bio?.let { bio ->
                if (bio.isNotEmpty()) {
                    bioText.visibility = View.VISIBLE
                    bioText.text = it.bio
                } else {
                    bioText.visibility = View.GONE
                }
            } ?: run {
                bioText.visibility = View.GONE
            }

            this.showProfile(it)
        }
    }
}
