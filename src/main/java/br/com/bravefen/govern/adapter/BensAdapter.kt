/*
 * Turns a flat list of politician assets into a two-level list for a RecyclerView. setBens sorts
 * the assets by type and then by detail, groups them by type, and fills the private items list
 * with a header row carrying each group's summed value, followed by one row per asset.
 * getItemViewType maps each row's sealed subclass to a view type, createHolder picks the matching
 * layout and holder for that type, and bindHolder passes the row to the holder's own bind. The
 * list starts empty, so no rows appear until setBens is called.
 */
package br.com.bravefen.govern.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.model.BemPolitico
import br.com.bravefen.govern.network.Formats

class BensAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<BensItem>()

    override fun getItemCount(): Int = items.size

    /**
     * The when is exhaustive over the sealed BensItem, so no else branch is needed, and adding a
     * subclass forces a new branch here.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is BensItem.GroupItem -> groupViewType
        is BensItem.BemItem -> itemViewType
    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder = createHolder(group, i)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) = bindHolder(holder as BensViewHolder, i)

    fun bindHolder(holder: BensViewHolder, i: Int) {
        if (i == RecyclerView.NO_POSITION) return

        holder.bind(items[i])
    }

    fun setBens(bens: List<BemPolitico>) {
        // Clearing first makes each call replace the previous list instead of appending to it.
        items.clear()
        // Each asset type becomes a header with its total, followed by its assets
        bens
            .sortedWith(compareBy<BemPolitico>({ it.tipoBem }, { it.detalheBem }))
            .groupBy { it.tipoBem }
            .forEach { entry ->
                items += BensItem.GroupItem(entry.key, entry.value.sumByDouble { it.valorBem })
                // groupBy keeps the order of first appearance in the sorted list. For example,
                // houses worth 100 and 50 and one car worth 30 give the rows: house header 150,
                // two house rows, car header 30, car row.
                entry.value.forEach { bem ->
                    items += BensItem.BemItem(bem.detalheBem, bem.valorBem)
                }
            }

        // The whole list was rebuilt, so a full refresh is used instead of per-row notifications.
        notifyDataSetChanged()
    }

    private fun createHolder(parent: ViewGroup, i: Int): BensViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // These values must match what getItemViewType returns; any other value throws.
        return when (i) {
                groupViewType -> GroupViewHolder(inflater.inflate(R.layout.item_bens_grupo, parent, false))
                itemViewType -> ItemViewHolder(inflater.inflate(R.layout.item_bens_item, parent, false))
                else -> throw IllegalArgumentException("Tipo desconhecido: $i")
        }
    }

    abstract class BensViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: BensItem)
    }

    /**
     * A header's valor is its group total, while an asset row's valor is that single asset's
     * value.
     */
    sealed class BensItem(val nome: String, val valor: Double) {
        class GroupItem(nome: String, valor: Double) : BensItem(nome, valor)
        class BemItem(nome: String, valor: Double) : BensItem(nome, valor)
    }

    inner class GroupViewHolder(view: View) : BensViewHolder(view) {

        private val nomeText: TextView = view.findViewById(R.id.nomeGrupo) as TextView
        private val totalText: TextView = view.findViewById(R.id.totalGrupo) as TextView

        override fun bind(item: BensItem) {
            nomeText.text = item.nome
            totalText.text = Formats.formatCurrency(item.valor)
        }
    }

    inner class ItemViewHolder(view: View) : BensViewHolder(view) {

        private val nomeText: TextView = view.findViewById(R.id.nomeBem) as TextView
        private val valorText: TextView = view.findViewById(R.id.valorBem) as TextView

        override fun bind(item: BensItem) {
            nomeText.text = item.nome
            valorText.text = Formats.formatCurrency(item.valor)
        }
    }

    companion object {

        private var groupViewType = 1

        private var itemViewType = 2
    }
}
