/*
 * Notification center that lists notifications page by page. The inner NotificationLoader fetches
 * pages from NotificationApi and drives the refresh spinner, the empty view and the error
 * snackbar. A tapped item, or a "parametrosNotificacao" extra at launch, goes through
 * handleParams. That either loads a post and opens PostActivity or opens a user profile, then
 * marks the notification viewed on the server. When that succeeds, the matching row is updated in
 * place. The snackbar field is shared, so a later successful page load can dismiss an earlier
 * error.
 */
package br.com.bravefen.govern.activity

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import br.com.bravefen.govern.R
import br.com.bravefen.govern.adapter.NotificacaoAdapter
import br.com.bravefen.govern.adapter.base.PagedAdapter
import br.com.bravefen.govern.adapter.base.PagedLoader
import br.com.bravefen.govern.model.Notificacao
import br.com.bravefen.govern.model.Notificacao.Parametros
import br.com.bravefen.govern.model.Notificacao.Parametros.PostParametros
import br.com.bravefen.govern.model.Notificacao.Parametros.UsuarioParametros
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.service.NotificationApi
import br.com.bravefen.govern.service.PostApi

class CentralNotificacaoActivity : BaseActivity() {

    companion object {

        private val TAG = CentralNotificacaoActivity::class.java.name

    }

    private lateinit var notificationService: NotificationApi
    private lateinit var postService: PostApi
    private lateinit var notificationAdapter: NotificacaoAdapter
    private lateinit var dataLoader: NotificationLoader
    private lateinit var coordinator: CoordinatorLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    private lateinit var progressView: View
    /**
     * Holds the last snackbar shown, either a post load error or a page load error, so
     * onPageLoaded can dismiss it. It is null until the first failure.
     */
    private var snackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initServices must come first, because initViews attaches the adapter it creates. refresh
        // comes last, because the loader callbacks touch views set in initViews.
        initServices()
        initViews()
        dataLoader.refresh()
        if (intent.hasExtra("parametrosNotificacao")) {
            // The extra must be a Parametros, or the cast throws. It is handled while the first
            // page is still loading.
            val parametros = intent.getSerializableExtra("parametrosNotificacao") as Parametros
            handleParams(parametros)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_central_notificacao, menu)
        return true
    }

    override fun onStart() {
        super.onStart()
        // Keeps the progress view from still showing when the user comes back, for example from
        // PostActivity.
        progressView.visibility = View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.configuracoes -> {
            startActivity(Intent(this, ConfiguracoesNotificacaoActivity::class.java))
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun initServices() {
        notificationService = retrofit.create(NotificationApi::class.java)
        postService = retrofit.create(PostApi::class.java)
        dataLoader = NotificationLoader()
        // Each tapped item is routed to handleNotification.
        notificationAdapter = NotificacaoAdapter(dataLoader) { handleNotification(it) }
    }

    private fun initViews() {
        setContentView(R.layout.activity_central_notificacao)
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        // Configura a action bar com o título de notificações
        supportActionBar?.setTitle(R.string.notificacoes)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        coordinator = findViewById(R.id.coordinator) as CoordinatorLayout
        recyclerView = findViewById(R.id.notificacoes) as RecyclerView
        val itemAnimator = DefaultItemAnimator().apply {
            // Without change animations, the notifyItemChanged call in markAsRead redraws the row
            // in place instead of cross-fading it.
            setSupportsChangeAnimations(false)
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.itemAnimator = itemAnimator
        recyclerView.adapter = notificationAdapter
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary)
        swipeRefreshLayout.setOnRefreshListener { dataLoader.refresh() }
        emptyView = findViewById(R.id.nenhuma_notificacao)
        progressView = findViewById(R.id.progresso)
    }

    private fun handleNotification(notificacao: Notificacao) {
        val objetoParametros = notificacao.objetoParametros
        // Without parsed parameters nothing is opened, and the notification is not marked as read.
        if (objetoParametros == null) {
            Log.w(TAG, "Não foi possível executar ação para notificação. Parâmetros: " + notificacao.parametros)
        } else {
            handleParams(objetoParametros)
        }
    }

    private fun handleParams(parametros: Parametros) {
        // Parametros subtypes other than these two open nothing, but the notification is still
        // marked as read.
        when (parametros) {
            is PostParametros -> loadPost(parametros.idPost)
            is UsuarioParametros -> openProfile(parametros.idUsuario)
        }
        // This runs right after the post request is queued, without waiting for it to finish.
        markAsRead(parametros.idNotificacao)
    }

    private fun markAsRead(notificationId: Int) {
        notificationService.markNotificationViewed(notificationId).enqueueWithResult {
            when (it) {
                is Result.Success -> {
                    // The row is found by id, not by position, because the list may have been
                    // refreshed before the response arrives. The result is -1 when the
                    // notification came from the launch extra and is not loaded.
                    val index = notificationAdapter.items.indexOfFirst { it.idNotificacao == notificationId }
                    // Notificação não está na lista
                    if (index == -1) return@enqueueWithResult
                    // Marca a notificação como visualizada
                    notificationAdapter.getItem(index).visualizada = true
                    notificationAdapter.notifyItemChanged(index)
                }
                is Result.Failure -> it.logError()
            }
        }
    }

    private fun loadPost(postId: Int) {
        progressView.visibility = View.VISIBLE
        postService.getPost(postId).enqueueWithResult {
            // Hidden before the branch, so both success and failure clear it.
            progressView.visibility = View.GONE
            when (it) {
                is Result.Success -> {
                    val intent = Intent(this, PostActivity::class.java)
                    intent.putExtra("post", it.body)
                    startActivity(intent)
                }
                is Result.Failure -> {
                    it.logError()
                    // Kept in the field, so the next successful page load also dismisses this
                    // snackbar.
                    snackbar = Snackbar.make(coordinator, R.string.erro_carregar_post, Snackbar.LENGTH_SHORT)
                    snackbar?.show()
                }
            }
        }
    }

    private fun openProfile(userId: Int) {
        val intent = Intent(this, PerfilUsuarioActivity::class.java)
        intent.putExtra("idUsuario", userId)
        startActivity(intent)
    }

    inner class NotificationLoader : PagedLoader<Notificacao>() {

        /**
         * Returns the activity's adapter, which initServices creates right after this loader.
         */
        override fun getAdapter(): PagedAdapter<Notificacao, *> = notificationAdapter

        override fun fetchPage(page: Long?) = notificationService.getNotifications(page)

        /**
         * Called with a retry callback. It stops the spinner and shows an indefinite snackbar that
         * runs the callback. It also stores the snackbar so onPageLoaded can dismiss it.
         */
        override fun post(retryCallback: () -> Unit) {
            swipeRefreshLayout.isRefreshing = false;
            val snackbar = Snackbar.make(coordinator, R.string.erro_carregar_notificacoes, Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(R.string.tentar_novamente) { retryCallback() }
            snackbar.show()
            this@CentralNotificacaoActivity.snackbar = snackbar
        }

        override fun onRefresh() {
            // The empty view is hidden at the start of each refresh. onEmpty shows it again only
            // if no items remain.
            emptyView.visibility = View.GONE
            swipeRefreshLayout.isRefreshing = true
        }

        override fun onPageLoaded() {
            swipeRefreshLayout.isRefreshing = false
            snackbar?.dismiss()
        }

        override fun onEmpty() {
            // The empty view only appears when the adapter holds no items at all.
            if (notificationAdapter.items.isEmpty()) {
                emptyView.visibility = View.VISIBLE
            }
        }

    }

}
