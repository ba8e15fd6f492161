/*
 * Opens a politician screen from an intent that carries the politician's id and, optionally, a
 * name. It sets a toolbar whose title comes from the subclass and whose subtitle is that name. It
 * then asks the subclass to load its content on first creation. Subclasses read politicoId, which
 * only this class sets, and the up arrow closes the screen.
 */
package br.com.bravefen.govern.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import br.com.bravefen.govern.R

/**
 * Base screen for a politician: subclasses supply the title resource and load their own content.
 */
abstract class BasePoliticoFeedActivity : AppCompatActivity() {

    protected var politicoId: Int = 0
        private set
    /**
     * Defaults to empty, so a missing name extra shows an empty subtitle.
     */
    private var nomePolitico: String = ""
    abstract val titleRes: Int

    private fun setupToolbar() {
        setContentView(R.layout.activity_mencoes_politico)
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        // titleRes is read here during onCreate, so a subclass must have it ready by then.
        supportActionBar?.setTitle(getString(titleRes))
        supportActionBar?.setSubtitle(nomePolitico)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    abstract fun loadContent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a politician id the screen closes before any view is built.
        if (!intent.hasExtra(idPoliticoKey)) {
            finish()
        } else {
            // The hasExtra check above means the getInt default of 0 is never used for a real
            // screen.
            politicoId = intent.extras.getInt(idPoliticoKey)
            nomePolitico = intent.extras.getString(nomePoliticoKey, "")
            setupToolbar()
            // Content is loaded only on first creation. After recreation with saved state,
            // loadContent is not called, so subclasses must rely on restored state.
            if (savedInstanceState == null) {
                loadContent()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true so the home press counts as handled once the screen finishes.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    companion object {
        val idPoliticoKey = "idPolitico"
        val nomePoliticoKey = "nomePolitico"
    }
}
