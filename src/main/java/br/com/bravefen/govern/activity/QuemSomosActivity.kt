/*
 * Shows the activity_quem_somos layout under a toolbar titled quem_somos, whose up arrow closes
 * the screen.
 */
package br.com.bravefen.govern.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import br.com.bravefen.govern.R

class QuemSomosActivity : AppCompatActivity() {

    private fun setupToolbar() {
        // The layout must be inflated before findViewById, or the toolbar lookup finds nothing.
        setContentView(R.layout.activity_quem_somos)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.quem_somos)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupToolbar()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow finishes this activity, returning to whichever screen launched it; true
            // marks the event handled.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
