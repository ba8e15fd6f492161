/*
 * Shows ratings as horizontal bars. Position 0 is a summary row built from mediaValue, and each
 * later position shows one Indicator. getItemViewType chooses the summary or grade layout by
 * position. Both holders share setPercent, which splits a row by weight between a filled bar and
 * an empty bar and colours the filled part by range.
 */
package br.com.bravefen.govern.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.model.Indicator

class IndicatorAdapter(
        private val mediaValue: Float,
        private val indicadores: List<Indicator>
) : RecyclerView.Adapter<IndicatorAdapter.IndicatorViewHolder>() {
    companion object {
        private const val viewTypeMedia: Int = 1
        private const val viewTypeGrade: Int = 2
    }

    // Position 0 shows the average; the following positions map to indicadores[position - 1]
    override fun getItemCount() = indicadores.size + 1

    override fun getItemViewType(position: Int) =
            when (position) {
                0 -> viewTypeMedia
                else -> viewTypeGrade
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IndicatorViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            viewTypeMedia -> {
                val view = inflater.inflate(R.layout.item_indicador_media, parent, false)
                MediaViewHolder(view)
            }
            viewTypeGrade -> {
                val view = inflater.inflate(R.layout.item_indicador_nota, parent, false)
                GradeViewHolder(view)
            }
            else -> throw IllegalArgumentException("Tipo inválido: $viewType")
        }
    }

    override fun onBindViewHolder(holder: IndicatorViewHolder, position: Int) = holder.bind(position)

    abstract class IndicatorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        protected val titleView: TextView = itemView.findViewById(R.id.titulo) as TextView
        private val filledBar: View = itemView.findViewById(R.id.barraPreenchida)
        private val emptyBar: View = itemView.findViewById(R.id.barraVazia)

        abstract fun bind(position: Int)

        // Expects a value from 0 to 100, because the bars get weights of percentage and 100 minus
        // percentage; for example, 40 gives a 40:60 split. The colour ranges are checked in order,
        // so exactly 30 is red and exactly 70 is yellow. Any other value, including anything above
        // 70 or below 0, falls through to green.
        protected fun setPercent(percentage: Float) {
            filledBar.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, percentage)
            emptyBar.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 100f - percentage)
            filledBar.setBackgroundResource(
                when (percentage) {
                    in 0f..30f -> R.drawable.bg_indicador_vermelho
                    in 30f..70f -> R.drawable.bg_indicador_amarelo
                    else -> R.drawable.bg_indicador_verde
                }
            )
        }
    }

    inner class MediaViewHolder(view: View) : IndicatorViewHolder(view) {
        override fun bind(position: Int) {
            if (position != 0) return
            // Scales the 0–100 average to a 0–10 score, so 75 becomes 7.5, which fills the format
            // argument of the string. The bar still uses the raw value.
            val nota = (mediaValue * 10 / 100)
            titleView.text = titleView.context.getString(R.string.media_politico, nota)
            setPercent(mediaValue)
        }
    }

    inner class GradeViewHolder(view: View) : IndicatorViewHolder(view) {
        override fun bind(position: Int) {
            if (position == RecyclerView.NO_POSITION) return

            // The index is offset by one because position 0 is taken by the summary row.
            val item = indicadores[position - 1]
            titleView.text = item.nomeIndicador.uppercase()
            // Every Indicator shown must have a non-null percentual, because the !! throws when it
            // is null.
            setPercent(item.percentual!!)
        }
    }
}
