/*
 * Collects a user's rating for each opinion indicator of one politician, one indicator at a time.
 * onCreate requires the politician id extra, then creates the two API services, builds the views
 * and loads the indicators. setIndicadores narrows that list and adds one tab per indicator. Each
 * user change of the rating bar sends a vote for the current indicator; a successful vote advances
 * to the next one, and after the last the screen finishes with RESULT_OK. Leaving through the up
 * button finishes with RESULT_CANCELED, and so does a missing id.
 */
package br.com.bravefen.govern.activity

import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.model.AvaliacaoCandidatura
import br.com.bravefen.govern.model.Indicator
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.service.PoliticianApi
import br.com.bravefen.govern.service.VoteApi

class VotoIndicadoresActivity : BaseActivity() {

    /**
     * Index into indicadores of the indicator on screen; it is set only by showIndicador and read
     * by votar to build and advance the vote.
     */
    private var currentIndex = 0
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var progresso: View
    private lateinit var nomeIndicadorView: TextView
    private lateinit var perguntaIndicadorView: TextView
    private lateinit var notaBar: RatingBar
    private lateinit var tabLayout: TabLayout
    private lateinit var indicadores: List<Indicator>
    private lateinit var politicoService: PoliticianApi
    private lateinit var votoService: VoteApi

    private fun setIndicadores(indicadores: List<Indicator>) {
        // When there is at least one indicator with pending vote, show those indicators only
        if (!indicadores.all { it.votoPendente } && indicadores.any { it.votoPendente }) {
            this.indicadores = indicadores.filter { it.votoPendente }
        } else {
            this.indicadores = indicadores
        }
        // Adds exactly one tab per kept indicator; for an empty list 1..0 is an empty range, so no
        // tab is added.
        for (i in 1..this.indicadores.size) {
            tabLayout.addTab(tabLayout.newTab())
        }
        // With no indicator there is nothing to rate, so the screen closes as cancelled.
        if (this.indicadores.isEmpty()) finish() else showIndicador(0)
    }

    private fun showIndicador(index: Int) {
        val indicador = indicadores[index]
        nomeIndicadorView.text = indicador.nomeIndicador.uppercase()
        perguntaIndicadorView.text = indicador.pergunta
        // A rating set in code reaches the listener with fromUser false, so the reset sends no
        // vote. numStars follows the indicator's maximum, and a step of 1 keeps ratings whole
        // before votar receives them through toInt.
        notaBar.rating = 0f
        notaBar.numStars = indicador.notaMaxima
        notaBar.stepSize = 1f
        // Tabs only mark progress here; getTabAt returns null for an index with no tab, hence the
        // safe call.
        tabLayout.getTabAt(index)?.select()
        currentIndex = index
        progresso.visibility = View.GONE
    }

    private fun votar(nota: Int) {
        progresso.visibility = View.VISIBLE
        val indicador = indicadores[currentIndex]
        val avaliacao = AvaliacaoCandidatura(indicador.idCandidatura, indicador.idIndicador, nota)
        votoService.sendVote(avaliacao).enqueueWithResult { response ->
            when (response) {
                is Result.Success -> {
                    // Example: with four indicators, a vote at index 2 shows index 3, while a vote
                    // at index 3 fails 3 < 3 and ends the screen with RESULT_OK.
                    if (currentIndex < indicadores.size - 1) {
                        showIndicador(currentIndex + 1)
                    } else {
                        setResult(RESULT_OK)
                        finish()
                    }
                }
                is Result.Failure -> {
                    response.logError()
                    val snackbar = Snackbar.make(coordinatorLayout, R.string.erro_salvar_voto, Snackbar.LENGTH_INDEFINITE)
                    // Retry resends the same grade for the indicator still at currentIndex.
                    snackbar.setAction(R.string.tentar_novamente) { votar(nota) }
                    snackbar.show()
                    progresso.visibility = View.GONE
                }
            }
        }
    }

    private fun loadIndicadores() {
        progresso.visibility = View.VISIBLE
        val id = intent.extras.getInt(idPoliticoKey)
        politicoService.getIndicators(id).enqueueWithResult { response ->
            when (response) {
                is Result.Success -> {
                    setIndicadores(response.body)
                }
                is Result.Failure -> {
                    response.logError()
                    val snackbar = Snackbar.make(coordinatorLayout, R.string.erro_carregar_indicadores, Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAction(R.string.tentar_novamente) { loadIndicadores() }
                    snackbar.show()
                }
            }
        }
    }

    private fun initServices() {
        politicoService = retrofit.create(PoliticianApi::class.java)
        votoService = retrofit.create(VoteApi::class.java)
    }

    private fun initViews() {
        setContentView(R.layout.activity_voto_indicadores)
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.pesquisa_opiniao))
        supportActionBar?.setSubtitle(intent.getStringExtra(nomePoliticoKey))
        coordinatorLayout = findViewById(R.id.coordinator) as CoordinatorLayout
        progresso = findViewById(R.id.progresso)
        nomeIndicadorView = findViewById(R.id.nomeIndicador) as TextView
        perguntaIndicadorView = findViewById(R.id.perguntaIndicador) as TextView
        notaBar = findViewById(R.id.nota) as RatingBar
        // Each user change sends a vote at once; there is no separate confirm step.
        notaBar.setOnRatingBarChangeListener { _, rating, fromUser ->  if (fromUser) votar(rating.toInt()) }
        tabLayout = findViewById(R.id.tablayout) as TabLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!intent.hasExtra(idPoliticoKey)) {
            // Without a politician id there is nothing to load, so the screen closes before any
            // view or service is created.
            setResult(RESULT_CANCELED)
            finish()
        } else {
            initServices()
            initViews()
            loadIndicadores()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            setResult(RESULT_CANCELED)
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Extra keys callers use to pass the politician's id (an Int, required) and name (shown as the
     * toolbar subtitle).
     */
    companion object {
        val idPoliticoKey = "idPolitico"
        val nomePoliticoKey = "nomePolitico"
    }
}
