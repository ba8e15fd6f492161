/*
 * Lists notification options, each with a switch that is on while the option is not opted out.
 * Setting items replaces the whole list and redraws it. Toggling a switch flips the item's optout
 * flag in place, then reports the item and its position through callback.
 */
package br.com.bravefen.govern.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.model.Opcao

class NotificationOptoutAdapter(
        private val callback: (Opcao, Int) -> Unit
) : RecyclerView.Adapter<NotificationOptoutAdapter.OptoutViewHolder>() {
    /**
     * Every assignment triggers a full notifyDataSetChanged, so assigning a new list is how the
     * screen is refreshed.
     */
    var items: List<Opcao> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: OptoutViewHolder, position: Int) = holder.bind(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptoutViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notificacao_optout, parent, false)
        return OptoutViewHolder(view)
    }

    inner class OptoutViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nameView: TextView = itemView.findViewById(R.id.nomeNotificacao) as TextView
        private val descriptionView: TextView = itemView.findViewById(R.id.descricaoNotificacao) as TextView
        private val switchView: Switch = itemView.findViewById(R.id.statusNotificacao) as Switch
        /**
         * Writes the inverse of the switch state into the shared Opcao object before calling
         * callback. The list therefore already holds the change when the callback runs.
         */
        private val optoutListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val item = items[position].also {
                    it.optout = !isChecked
                }
                callback(item, position)
            }
        }

        init {
            // Tapping anywhere on the row toggles the switch, which fires optoutListener in the
            // same way a direct tap on the switch does.
            itemView.setOnClickListener {
                switchView.performClick()
            }
        }

        fun bind(i: Int) {
            val item = items[i]
            nameView.text = item.nome
            descriptionView.text = item.descricao

            // Detach the listener so restoring the state does not fire the callback
            switchView.apply {
                setOnCheckedChangeListener(null)
                isChecked = !item.optout
                setOnCheckedChangeListener(optoutListener)
            }
        }
    }
}
