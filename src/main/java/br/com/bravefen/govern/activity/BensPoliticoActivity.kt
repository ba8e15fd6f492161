/*
 * Shows the assets declared for one candidacy. onCreate closes the screen when the candidacy id
 * extra is missing. Otherwise it builds the API from the inherited retrofit, sets up the views and
 * starts loading. loadBens shows the progress view and requests the assets. On success it fills
 * the adapter; on failure it offers a retry that calls loadBens again. Both init steps must run
 * before loadBens, because it uses their lateinit fields.
 */
package br.com.bravefen.govern.activity

import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import br.com.bravefen.govern.R
import br.com.bravefen.govern.adapter.BensAdapter
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.service.CandidacyApi

class BensPoliticoActivity : BaseActivity() {

    private lateinit var candidaturaService: CandidacyApi
    private lateinit var adapter: BensAdapter
    private lateinit var coordinator: CoordinatorLayout
    private lateinit var progressView: View

    companion object {

        /**
         * Callers must put the id as an Int, because loadBens reads it with getInt.
         */
        val candidaturaIdKey = "idCandidatura"
        val politicoNameKey = "nomePolitico"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning right after finish keeps the init and load steps from running without an id.
        if (!intent.hasExtra(candidaturaIdKey)) {
            finish()
            return
        }
        initService()
        initViews()
        loadBens()
    }

    private fun initService() {
        candidaturaService = retrofit.create(CandidacyApi::class.java)
    }

    private fun initViews() {
        setContentView(R.layout.activity_bens_politico)
        coordinator = findViewById(R.id.coordinator) as CoordinatorLayout
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        // Configura a action bar com o texto de bens declarados e o nome do político
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.bens_declarados))
        // The subtitle is left empty when the caller gave no name extra.
        supportActionBar?.setSubtitle(intent.getStringExtra(politicoNameKey))
        adapter = BensAdapter()
        val bens = findViewById(R.id.bens) as RecyclerView
        bens.setHasFixedSize(true)
        bens.layoutManager = LinearLayoutManager(this)
        bens.adapter = adapter
        progressView = findViewById(R.id.progresso)
    }

    private fun loadBens() {
        progressView.visibility = View.VISIBLE
        val candidaturaId = intent.extras.getInt(candidaturaIdKey)
        candidaturaService.getAssets(candidaturaId).enqueueWithResult {
            when (it) {
                is Result.Success -> {
                    // The progress view is hidden in both branches, so it never stays visible
                    // after a response.
                    adapter.setBens(it.body)
                    progressView.visibility = View.GONE
                }
                is Result.Failure -> {
                    it.logError()
                    val snackbar = Snackbar.make(coordinator, R.string.erro_carregar_bens, Snackbar.LENGTH_INDEFINITE)
                    // The snackbar is indefinite, so it stays until retried; a retry shows the
                    // progress view again and repeats the same request.
                    snackbar.setAction(R.string.tentar_novamente) { loadBens() }
                    snackbar.show()
                    progressView.visibility = View.GONE
                }
            }
        }
    }

}
