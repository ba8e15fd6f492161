/*
 * Shows a fixed list of complaint categories, each with an image loaded from its URL and its name,
 * and reports a tapped category through callbackSelecao. getCategoria is the lookup shared by
 * binding and click handling, and it returns null for NO_POSITION, so either path then simply does
 * nothing.
 */
package br.com.bravefen.govern.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.model.CategoriaDenuncia
import com.facebook.drawee.view.SimpleDraweeView

class CategoriaAdapter(
        private val categorias: List<CategoriaDenuncia>,
        private val callbackSelecao: (CategoriaDenuncia) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private fun getCategoria(i: Int): CategoriaDenuncia? = if (i == RecyclerView.NO_POSITION) null else categorias[i]

    override fun getItemCount(): Int = categorias.size

    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return createHolder(group, i)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        bindHolder(holder as CategoriaViewHolder, i)
    }

    fun bindHolder(holder: CategoriaViewHolder, i: Int) {
        holder.bind(i)
    }

    private fun createHolder(parent: ViewGroup, i: Int): CategoriaViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_categoria_denuncia, parent, false)

        return CategoriaViewHolder(view)
    }

    inner class CategoriaViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val imagemCategoria: SimpleDraweeView = view.findViewById(R.id.imagemCategoria) as SimpleDraweeView
        private val nomeCategoria: TextView = view.findViewById(R.id.nomeCategoria) as TextView

        /**
         * The listener is set once per holder. It reads the position only when clicked, so a
         * recycled holder reports the category it currently shows.
         */
        init {
            view.setOnClickListener {
                categoriaClicada()
            }
        }

        private fun categoriaClicada() {
            // adapterPosition is NO_POSITION while the row is being removed or is not yet laid
            // out, and the click is then dropped.
            val categoria = getCategoria(adapterPosition) ?: return
            callbackSelecao(categoria)
        }

        fun bind(i: Int) {
            val categoria = getCategoria(i) ?: return

            imagemCategoria.setImageURI(categoria.urlImagemCategoria)
            nomeCategoria.text = categoria.nomeCategoria
        }
    }
}
