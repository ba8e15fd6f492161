/*
 * Shows the users and politicians that a given user follows in one list, and lets the viewer open
 * each entry or follow and unfollow it. onCreate reads the user id and name from the launch
 * intent, builds the Retrofit services and the SeguidosAdapter with four click callbacks, then
 * sets up the views, which starts loadSeguidos. Follow toggles and the screens opened from a row
 * both report back through adapter.updateItem at that row's position, so one row changes without
 * reloading the list. Each network failure shows an indefinite snackbar whose action repeats the
 * same request.
 */
package br.com.bravefen.govern.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import br.com.bravefen.govern.R
import br.com.bravefen.govern.adapter.SeguidosAdapter
import br.com.bravefen.govern.model.Politico
import br.com.bravefen.govern.model.Usuario
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.service.PoliticianApi
import br.com.bravefen.govern.service.ProfileApi

class SeguidosActivity : BaseActivity() {

    // === Extras ===

    companion object {
        /**
         * Keys under which the launching intent must carry the id and display name of the user
         * whose follows are listed.
         */
        const val idUsuarioExtraKey = "idUsuario"
        const val EXTRA_NOME_USUARIO = "nomeUsuario"
    }

    // === Activity ===

    private var idUsuario: Int = 0
    /**
     * Set in onCreate from the extras before initViews runs, because initViews puts it in the
     * toolbar subtitle.
     */
    private lateinit var nomeUsuario: String

    // === Estado ===

    private lateinit var perfilService: ProfileApi
    /**
     * Only the politician follow toggles use this service; loading the list and the user follow
     * toggles go through perfilService.
     */
    private lateinit var politicoService: PoliticianApi
    /**
     * Holds the mixed list of user and politician items; its four callbacks send row taps and
     * follow-button taps back here with the item and its position.
     */
    private lateinit var adapter: SeguidosAdapter

    // === Views ===

    private lateinit var coordinator: CoordinatorLayout
    private lateinit var seguidos: RecyclerView
    private lateinit var progresso: View

    // === Inicialização ===

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Extras
        idUsuario = intent.extras!!.getInt(idUsuarioExtraKey)
        nomeUsuario = intent.extras!!.getString(EXTRA_NOME_USUARIO)

        // Serviços e views
        initServices()
        initViews()
    }

    private fun initServices() {
        // Es serviços
        perfilService = retrofit.create(ProfileApi::class.java)
        politicoService = retrofit.create(PoliticianApi::class.java)

        // o adaptador de valores
        adapter = SeguidosAdapter(
            this,
            { usuario, posicao ->
                itemUsuarioClicado(usuario, posicao)
            },
            { usuario, posicao ->
                seguirUsuarioClicado(usuario, posicao)
            },
            { politico, posicao ->
                itemPoliticoClicado(politico, posicao)
            },
            { politico, posicao ->
                seguirPoliticoClicado(politico, posicao)
            }
        )
    }

    private fun initViews() {
        // xml
        setContentView(R.layout.activity_seguidos)

        // a barra de ferramentas
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        supportActionBar?.setTitle(getString(R.string.seguidos))
        supportActionBar?.setSubtitle(nomeUsuario)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // o coordinador
        coordinator = findViewById(R.id.coordinator) as CoordinatorLayout

        // o recuicle view
        val animator = DefaultItemAnimator()
        // With change animations off, the in-place row updates from updateItem redraw without the
        // default cross-fade.
        animator.setSupportsChangeAnimations(false)
        seguidos = findViewById(R.id.seguidos) as RecyclerView
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout of itself.
        seguidos.setHasFixedSize(true)
        seguidos.setLayoutManager(LinearLayoutManager(this))
        seguidos.setItemAnimator(animator)
        seguidos.setAdapter(adapter)

        // o progresso
        progresso = findViewById(R.id.progresso)

        // vamos carregar os seguidos
        loadSeguidos()
    }

    // === Load: Busca os dados ===

    fun loadSeguidos() {
        // aparece o progresso
        progresso.visibility = View.VISIBLE

        // carregamos os dados
        val call = perfilService.getFollowing(idUsuario)
        // Only Success and Failure are handled; any other result has no effect.
        call.enqueueWithResult {
            if (it is Result.Success) {
                // atualiza o adaptador
                adapter.updateSeguidos(it.body)

                // some o progresso
                progresso.visibility = View.GONE
            } else if (it is Result.Failure) {
                // logamos o erro
                it.logError()

                // mostramos um snackbar para o usuário tentar novamente
                val snack = Snackbar.make(coordinator, R.string.erro_carregar_seguidos, Snackbar.LENGTH_INDEFINITE)
                // The retry runs loadSeguidos again, which shows the progress and, on success,
                // passes the new list to updateSeguidos.
                snack.setAction(R.string.tentar_novamente) {
                    loadSeguidos()
                }
                snack.show()
            }
        }
    }

    // === Seguir ===

    private fun seguirUsuarioClicado(usuario: Usuario, posicao: Int) {
        // realiza a chamada
        val call = if (usuario.estaSeguindo) perfilService.unfollow(usuario.idUsuario) else perfilService.follow(usuario.idUsuario)
        call.enqueueWithResult {
            if (it is Result.Success) {
                // atualiza o usuario e o exibe
                val usuarioAtualizado = it.body
                val item = SeguidosAdapter.SeguidosItem.UsuarioItem(usuarioAtualizado)
                // The returned user replaces the whole row, so its estaSeguindo drives both the
                // row's display and the message below.
                adapter.updateItem(item, posicao)

                // mostra a mensagem de acordo com a nova posição
                val stringRes = if (usuarioAtualizado.estaSeguindo) R.string.agora_voce_segue_usuario else R.string.voce_deixou_de_seguir_usuario
                val string = getString(stringRes, usuarioAtualizado.primeiroNomeUsuario)
                Snackbar.make(coordinator, string, Snackbar.LENGTH_LONG).show()
            } else if (it is Result.Failure) {
                // logamos o erro
                it.logError()

                // exibe um snackbar permitindo tentar novamente
                val snack = Snackbar.make(coordinator, R.string.erro_seguir, Snackbar.LENGTH_INDEFINITE)
                snack.setAction(R.string.tentar_novamente) {
                    // The retry reuses the original usuario, so it sends the same follow or
                    // unfollow again, not the opposite one.
                    seguirUsuarioClicado(usuario, posicao)
                }
                snack.show()
            }
        }
    }

    private fun seguirPoliticoClicado(politico: Politico, posicao: Int) {
        // realiza a chamada
        val call = if (politico.estaSeguindo == true) politicoService.unfollow(politico.idPolitico) else politicoService.follow(politico.idPolitico)
        call.enqueueWithResult {
            if (it is Result.Success) {
                // seta o politico no item e o exibe
                val politicoAtualizado = it.body
                // Only the following flag is copied into the existing item's summary, keeping
                // everything else the row shows; the cast throws if the row at posicao is not a
                // PoliticoItem.
                val itemPolitico = adapter.items[posicao] as SeguidosAdapter.SeguidosItem.PoliticoItem
                itemPolitico.politicoResumido.estaSeguindo = politicoAtualizado.estaSeguindo
                adapter.updateItem(itemPolitico, posicao)

                // mostra a mensagem de acordo com a nova posição
                val stringRes = if (politicoAtualizado.estaSeguindo) R.string.agora_voce_segue_usuario else R.string.voce_deixou_de_seguir_usuario
                val string = getString(stringRes, politicoAtualizado.nomePolitico)
                Snackbar.make(coordinator, string, Snackbar.LENGTH_LONG).show()
            } else if (it is Result.Failure) {
                // logamos o erro
                it.logError()

                // exibe um snackbar permitindo tentar novamente
                val snack = Snackbar.make(coordinator, R.string.erro_seguir, Snackbar.LENGTH_INDEFINITE)
                snack.setAction(R.string.tentar_novamente) {
                    seguirPoliticoClicado(politico, posicao)
                }
                snack.show()
            }
        }
    }

    // === Resultado ===

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request codes match those used by itemUsuarioClicado (1) and itemPoliticoClicado
        // (2); any other code, or a result without RESULT_OK and data, leaves the list unchanged.
        if (requestCode == 1) {
            // caso tenha alterado o seguimento

            if (resultCode == Activity.RESULT_OK && data != null) {
                // atualiza o adaptador
                val posicao = data.getIntExtra(idUsuarioExtraKey, 0)
                // A RESULT_OK with data must carry a Usuario under "perfilUsuario",
                // otherwise the cast throws.
                val usuario = data.getSerializableExtra("perfilUsuario") as Usuario
                val item = SeguidosAdapter.SeguidosItem.UsuarioItem(usuario)
                adapter.updateItem(item, posicao)
            }
        } else if (requestCode == 2) {
            // retorno do resumo do político
            if (resultCode == Activity.RESULT_OK && data != null) {
                // pega o politico passado
                val posicao = data.getIntExtra(ResumoPoliticoActivity.posicaoExtraKey, 0)
                val politico = data.getSerializableExtra(ResumoPoliticoActivity.politicoExtraKey) as Politico
                val item = SeguidosAdapter.SeguidosItem.PoliticoItem(politico)
                // The returned politician becomes a new PoliticoItem, replacing the row at the
                // returned position.
                adapter.updateItem(item, posicao)
            }
        }
    }

    // === Helpers ===

    private fun itemUsuarioClicado(usuario: Usuario, posicao: Int) {
        // cria o intent
        val intent = Intent(this, PerfilUsuarioActivity::class.java)
        intent.putExtra("idUsuario", usuario.idUsuario)
        intent.putExtra("posicao", posicao)

        // inicia a atividade com a finalidade definida
        startActivityForResult(intent, 1)
    }

    private fun itemPoliticoClicado(politico: Politico, posicao: Int) {
        // cria o intent
        val intent = Intent(this, ResumoPoliticoActivity::class.java)
        intent.putExtra(ResumoPoliticoActivity.politicoExtraKey, politico)
        intent.putExtra(ResumoPoliticoActivity.posicaoExtraKey, posicao)
        // The position is sent out and read back from the result, so onActivityResult can update
        // the same row under request code 2.
        startActivityForResult(intent, 2)
    }
}
