/*
 * Lists comments with an avatar, the author's name, the text, a relative time and a verified
 * badge, and offers actions for each comment. The comentarios list is either replaced as a whole
 * by setComentarios or changed one item at a time by addComentario and removeComentario, and each
 * change is followed by the matching RecyclerView notification. Click handlers set in the holder's
 * init read adapterPosition at click time. Tapping the avatar opens the author's profile. The
 * options button shows a popup whose menu depends on whether the session user wrote the comment,
 * and its items lead to the abuse-report dialog or to excluiComentarioCallback. The adapter does
 * not drop a deleted comment itself until removeComentario is called.
 */
package br.com.bravefen.govern.adapter

import android.content.Context
import android.content.Intent
import android.support.v4.app.FragmentManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.abuse.ReportAbuseDialog
import br.com.bravefen.govern.activity.PerfilUsuarioActivity
import br.com.bravefen.govern.network.Formats
import br.com.bravefen.govern.network.Session
import br.com.bravefen.govern.politico.Comment
import br.com.bravefen.govern.politico.ContentType
import com.facebook.drawee.view.SimpleDraweeView

class ComentarioAdapter(
        private val context: Context,
        private val fragmentManager: FragmentManager,
        private val excluiComentarioCallback: (Comment) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var comentarios = mutableListOf<Comment>()

    fun setComentarios(comentarios: MutableList<Comment>) {
        // The caller's list is kept by reference, so later edits the caller makes to it change
        // what the adapter holds without any notification.
        this.comentarios = comentarios
        notifyDataSetChanged()
    }

    fun addComentario(comentario: Comment) {
        comentarios.add(comentario)
        // New comments always go at the end, so the inserted position is the last index.
        notifyItemInserted(comentarios.size - 1)
    }

    fun removeComentario(comentario: Comment) {
        val index = comentarios.indexOf(comentario)
        // A comment not in the list is ignored. The index is taken before removal because
        // notifyItemRemoved needs the old position; with equal duplicates, indexOf and remove both
        // act on the first one.
        if (index < 0) return

        comentarios.remove(comentario)
        notifyItemRemoved(index)
    }

    override fun getItemCount(): Int = comentarios.size

    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return createHolder(group, i)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        bindHolder(holder as ComentarioViewHolder, i)
    }

    fun bindHolder(holder: ComentarioViewHolder, i: Int) {
        if (i == RecyclerView.NO_POSITION) return

        val comentario = comentarios[i]
        holder.avatar.setImageURI(comentario.urlFotoUsuario)
        holder.tituloText.text = comentario.nomeUsuario
        holder.conteudoText.text = comentario.texto
        holder.subtituloText.text = Formats.formatRelativeTime(context, comentario.timestamp)

        // usuarioVerificado may be null, and null counts as not verified. GONE also frees the
        // icon's space.
        if (comentario.usuarioVerificado == true) {
            holder.verificadoIcon.visibility = View.VISIBLE
        } else {
            holder.verificadoIcon.visibility = View.GONE
        }
    }

    private fun createHolder(parent: ViewGroup, i: Int): ComentarioViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_comentario, parent, false)

        return ComentarioViewHolder(view)
    }

    inner class ComentarioViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val avatar: SimpleDraweeView = view.findViewById(R.id.avatar) as SimpleDraweeView
        val verificadoIcon: ImageView = view.findViewById(R.id.perfilVerificado) as ImageView
        val opcoesButton: ImageButton = view.findViewById(R.id.opcoes) as ImageButton
        val tituloText: TextView = view.findViewById(R.id.titulo) as TextView
        val conteudoText: TextView = view.findViewById(R.id.conteudo) as TextView
        val subtituloText: TextView = view.findViewById(R.id.subtitulo) as TextView

        init {
            avatar.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener

                val context = avatar.context ?: return@setOnClickListener
                // The profile screen receives the author's id under the "idUsuario" extra.
                val comentario = comentarios[position]
                val intent = Intent(context, PerfilUsuarioActivity::class.java)
                intent.putExtra("idUsuario", comentario.idUsuario)
                context.startActivity(intent)
            }

            opcoesButton.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener

                val comentario = comentarios[position]
                val menuRes = commentMenuType(comentario)
                val menuPopup = PopupMenu(itemView.context, opcoesButton, Gravity.END)
                menuPopup.inflate(menuRes)
                menuPopup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        // Returning true marks the click as handled; ids from neither menu return
                        // false.
                        return when (item.itemId) {
                            R.id.reportarAbuso -> {
                                reportarAbusoPara(comentario)
                                true
                            }
                            R.id.excluir -> {
                                excluiComentarioCallback(comentario)
                                true
                            }
                            else -> false
                        }
                    }
                })
                menuPopup.show()
            }
        }

        private fun commentMenuType(comentario: Comment): Int {
            val user = Session.getUser(itemView.context)
            // Authorship is decided by comparing the session user's id with the comment's author
            // id, and that picks which menu resource is inflated.
            val isOwn = user.idUsuario == comentario.idUsuario
            return if (isOwn) {
                R.menu.comentario_proprio
            } else {
                R.menu.comentario_outros
            }
        }

        private fun reportarAbusoPara(comentario: Comment) {
            showReportDialog(comentario)
        }

        private fun showReportDialog(comentario: Comment) {
            // The report targets the comment's post id with the COMENTARIO content type, and it is
            // shown with the "reportar_abuso" tag.
            ReportAbuseDialog.newInstance(ContentType.COMENTARIO, comentario.idPostComentario)
                    .show(fragmentManager, "reportar_abuso")
        }
    }
}
