/*
 * View holder whose progress bar is hidden when bound at position 0 and visible at any other
 * position.
 */
package br.com.bravefen.govern.adapter.base

import android.view.View
import android.widget.ProgressBar
import br.com.bravefen.govern.R

class ProgressViewHolder(view: View) : PagedViewHolder(view) {

    private val progressBar = view.findViewById(R.id.progressBar) as ProgressBar

    override fun bind(position: Int) {
        if (position == 0) {
            progressBar.visibility = View.GONE
        } else {
            progressBar.visibility = View.VISIBLE;
        }
    }

}
