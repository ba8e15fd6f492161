/*
 * Lists one row per election from a fixed list of BemResumido, showing the year through a
 * formatted string resource and the total asset value as currency. Each row's button passes its
 * entry to the optional callback. When the callback is null, the button does nothing.
 */
package br.com.bravefen.govern.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.model.BemResumido
import br.com.bravefen.govern.network.Formats

class EleicaoAdapter(
        private val bens: List<BemResumido>,
        private val callback: ((BemResumido) -> Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = bens.size

    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder = createHolder(group, i)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) = bindHolder(holder as EleicaoViewHolder, i)

    fun bindHolder(holder: EleicaoViewHolder, i: Int) {
        val eleicao = bens[i]
        // The year is inserted into the eleicoes_ano string resource, so the wording comes from
        // resources and not from code.
        holder.anoText.text = holder.itemView.context.getString(R.string.eleicoes_ano, eleicao.ano)
        holder.totalText.text = Formats.formatCurrency(eleicao.total)
    }

    private fun createHolder(parent: ViewGroup, i: Int): EleicaoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bens_eleicao, parent, false)
        return EleicaoViewHolder(view)
    }

    inner class EleicaoViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val anoText: TextView = view.findViewById(R.id.eleicoes) as TextView
        val totalText: TextView = view.findViewById(R.id.totalBens) as TextView
        private val verBensButton: ImageButton = view.findViewById(R.id.verBens) as ImageButton

        init {
            verBensButton.setOnClickListener {
                bemEleicaoClicked()
            }
        }

        private fun bemEleicaoClicked() {
            val position = adapterPosition
            // The position is read at click time so that a recycled holder reports the row it
            // currently shows. NO_POSITION appears while a row is being removed, and the click is
            // then dropped.
            if (position == RecyclerView.NO_POSITION) return

            val eleicao = bens[position]
            // A null callback skips the call, so rows stay clickable but have no effect.
            callback?.invoke(eleicao)
        }
    }
}
