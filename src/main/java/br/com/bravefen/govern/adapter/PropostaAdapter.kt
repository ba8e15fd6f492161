/*
 * Shows a fixed list of candidacy proposals, each row with the election year and a view button.
 * The list given at construction is the only data source, and the adapter has no way to replace
 * it. Only the button, not the whole row, calls the optional callback, passing the proposal at the
 * holder's current position.
 */
package br.com.bravefen.govern.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.model.PropostaCandidatura

class PropostaAdapter(
    private val propostas: List<PropostaCandidatura>,
    private val onItemClick: ((PropostaCandidatura) -> Unit)?
) : RecyclerView.Adapter<PropostaAdapter.PropostaViewHolder>() {

    inner class PropostaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val anoText = view.findViewById(R.id.eleicoes) as TextView
        private val verPropostaButton = view.findViewById(R.id.verPropostaGoverno) as ImageButton

        init {
            // The position is read at tap time, so a reused holder reports its current row.
            // NO_POSITION means the tap is ignored.
            verPropostaButton.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val proposta = propostas[position]
                    onItemClick?.invoke(proposta)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PropostaViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_proposta_governo, parent, false)
        return PropostaViewHolder(view)
    }

    override fun onBindViewHolder(holder: PropostaViewHolder, position: Int) {
        // proposta.ano fills the format argument of R.string.eleicoes_ano. The string resource,
        // not this code, decides how the year is shown.
        val proposta = propostas[position]
        // Usando resource com placeholder
        holder.anoText.text = holder.itemView.context.getString(
            R.string.eleicoes_ano,
            proposta.ano
        )
    }

    override fun getItemCount(): Int = propostas.size
}
