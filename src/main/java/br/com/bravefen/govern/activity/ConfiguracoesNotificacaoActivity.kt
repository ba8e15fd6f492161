/*
 * Shows the user's notification opt-out options in a list and saves each toggle to the server
 * through NotificationApi. onCreate runs initServices, initViews and loadConfiguracoes in that
 * order. The adapter has to exist before initViews attaches it to the RecyclerView, and the
 * service and progress view have to exist before the first load. The adapter reports each change
 * back through configuracaoAlterada, which writes it to the server and then either confirms with a
 * Snackbar or undoes the change in the list.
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
import br.com.bravefen.govern.adapter.NotificationOptoutAdapter
import br.com.bravefen.govern.model.Opcao
import br.com.bravefen.govern.model.Preferencia
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.service.NotificationApi

class ConfiguracoesNotificacaoActivity : BaseActivity() {

    private lateinit var coordinator: CoordinatorLayout
    private lateinit var configuracoes: RecyclerView
    private lateinit var progresso: View

    private lateinit var configuracoesAdapter: NotificationOptoutAdapter
    private lateinit var notificacaoService: NotificationApi

    /**
     * Called by the adapter with the changed option and its row index. It sends opcao.optout as it
     * stands now, and on success the message picks the opt-out or opt-in string from that same
     * value and fills in opcao.nome.
     */
    private fun configuracaoAlterada(opcao: Opcao, position: Int) {
        val preference = Preferencia(opcao.id, opcao.optout)
        notificacaoService.setOptOut(preference).enqueueWithResult { result ->
            when (result) {
                is Result.Success -> {
                    val msg = getString(if (opcao.optout) R.string.notificacaoOptout else R.string.notificacaoOptin, opcao.nome)
                    Snackbar.make(coordinator, msg, Snackbar.LENGTH_LONG).show()
                }
                is Result.Failure -> {
                    result.logError()
                    // On failure the flag is inverted locally and the row at position is redrawn,
                    // so the row shows the opposite of the value that failed to save. For example,
                    // if true is sent and rejected, optout ends up false.
                    opcao.optout = !opcao.optout
                    configuracoesAdapter.notifyItemChanged(position)
                    Snackbar.make(coordinator, R.string.erro_salvar_configuracao, Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun initServices() {
        notificacaoService = retrofit.create(NotificationApi::class.java)

        // The method reference lets the adapter call back into this activity for every toggle. The
        // adapter must be built here, before initViews assigns it to the RecyclerView.
        configuracoesAdapter = NotificationOptoutAdapter(::configuracaoAlterada)
    }

    private fun initViews() {
        setContentView(R.layout.activity_configuracoes_notificacao)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.notificacoes)
        supportActionBar?.setSubtitle(R.string.configuracoes)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        coordinator = findViewById(R.id.coordinator) as CoordinatorLayout
        configuracoes = (findViewById(R.id.configuracoes) as RecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@ConfiguracoesNotificacaoActivity)
            adapter = configuracoesAdapter
        }
        progresso = findViewById(R.id.progresso)
    }

    private fun loadConfiguracoes() {
        progresso.visibility = View.VISIBLE
        notificacaoService.getOptOutList().enqueueWithResult { result ->
            when (result) {
                is Result.Success -> {
                    configuracoesAdapter.items = result.body
                    progresso.visibility = View.GONE
                }
                is Result.Failure -> {
                    result.logError()
                    // The progress view is hidden only on success. On failure it stays visible
                    // behind this indefinite Snackbar, whose retry action reruns the whole method
                    // and so shows the progress view again.
                    Snackbar.make(coordinator, R.string.erro_carregar_configuracoes, Snackbar.LENGTH_INDEFINITE)
                        .apply { setAction(R.string.tentar_novamente) { loadConfiguracoes() } }
                        .show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initServices()
        initViews()
        loadConfiguracoes()
    }
}
