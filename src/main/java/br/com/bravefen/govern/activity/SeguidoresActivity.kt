/*
 * Lists the followers of the user whose id and name arrive as intent extras, and lets each row
 * follow or unfollow that person. onCreate reads the extras, then setupServices builds the
 * ProfileApi and adapter, then setupViews wires the views and starts loadFollowers, and each step
 * relies on fields set by the one before. Network callbacks update the adapter in place by
 * position and report the outcome in a Snackbar on the coordinator. Failures offer a retry that
 * repeats the same call. Tapping a row opens PerfilUsuarioActivity for a result, which
 * onActivityResult writes back into the list.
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
import br.com.bravefen.govern.adapter.PessoaAdapter
import br.com.bravefen.govern.model.Usuario
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.service.ProfileApi

class SeguidoresActivity : BaseActivity() {

    companion object {
    }

    /**
     * Filled from the idUsuario extra in onCreate; Bundle.getInt gives 0 when the key is absent.
     */
    private var userId: Int = 0
    private lateinit var nomeUsuario: String

    private lateinit var perfilService: ProfileApi

    private lateinit var adapter: PessoaAdapter

    private lateinit var coordinator: CoordinatorLayout
    private lateinit var seguidores: RecyclerView
    private lateinit var progresso: View

    private fun itemClicado(usuario: Usuario, position: Int) {
        val intent = Intent(this, PerfilUsuarioActivity::class.java)
        intent.putExtra("idUsuario", usuario.idUsuario)
        intent.putExtra("posicao", position)

        // Request code 1 must match the check in onActivityResult, or the returned profile is
        // ignored.
        startActivityForResult(intent, 1)
    }

    /**
     * The call is chosen from the row's current state: estaSeguindo true sends unfollow, false
     * sends follow. The message then follows the state in the server's reply. Retry re-sends the
     * same usuario, so it repeats the same request.
     */
    private fun seguirClicado(usuario: Usuario, position: Int) {
        val call = if (usuario.estaSeguindo) {
            perfilService.unfollow(usuario.idUsuario)
        } else {
            perfilService.follow(usuario.idUsuario)
        }

        call.enqueueWithResult { result ->
            if (result is Result.Success) {
                val primeiroNome = result.body.primeiroNomeUsuario

                adapter.updatePessoa(result.body, position)

                val mensagem = if (result.body.estaSeguindo) {
                    getString(R.string.agora_voce_segue_usuario, primeiroNome)
                } else {
                    getString(R.string.voce_deixou_de_seguir_usuario, primeiroNome)
                }

                Snackbar.make(coordinator, mensagem, Snackbar.LENGTH_LONG).show()
            } else if (result is Result.Failure) {
                result.logError()

                Snackbar.make(coordinator, R.string.erro_seguir, Snackbar.LENGTH_INDEFINITE).apply {
                    setAction(R.string.tentar_novamente) {
                        seguirClicado(usuario, position)
                    }
                }.show()
            }
        }
    }

    private fun setupServices() {
        perfilService = retrofit.create(ProfileApi::class.java)

        // The adapter gets the two handlers as function references, so row taps call back into
        // this activity.
        adapter = PessoaAdapter(this, this::itemClicado, this::seguirClicado)
    }

    private fun setupViews() {
        setContentView(R.layout.activity_seguidores)

        val toolbar = findViewById(R.id.toolbar) as Toolbar

        setSupportActionBar(toolbar)

        supportActionBar?.setTitle(getString(R.string.seguidores))
        supportActionBar?.setSubtitle(nomeUsuario)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        coordinator = findViewById(R.id.coordinator) as CoordinatorLayout

        val animator = DefaultItemAnimator()
        // Disables the change animation RecyclerView would play when a row is reported changed,
        // such as after updatePessoa.
        animator.supportsChangeAnimations = false

        seguidores = findViewById(R.id.seguidores) as RecyclerView
        seguidores.setHasFixedSize(true)
        seguidores.layoutManager = LinearLayoutManager(this)
        seguidores.itemAnimator = animator
        seguidores.adapter = adapter

        progresso = findViewById(R.id.progresso)

        // Runs last because loadFollowers touches progresso and coordinator, which are assigned
        // just above.
        loadFollowers()
    }

    fun loadFollowers() {
        // Only success hides the spinner, so it stays visible behind the retry Snackbar until a
        // load succeeds.
        progresso.visibility = View.VISIBLE

        perfilService.getFollowers(userId).enqueueWithResult { result ->
            if (result is Result.Success) {
                // Replaces the whole list with a mutable copy, so updatePessoa can later swap
                // entries by position.
                adapter.pessoas = result.body.toMutableList()

                progresso.visibility = View.GONE
            } else if (result is Result.Failure) {
                result.logError()

                Snackbar.make(coordinator, R.string.erro_carregar_seguidores, Snackbar.LENGTH_INDEFINITE).apply {
                    setAction(R.string.tentar_novamente) {
                        loadFollowers()
                    }
                }.show()
            }
        }
    }

    // Refreshes the list entry with the profile returned by PerfilUsuarioActivity
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only handles the result of requests started with code 1 that returned RESULT_OK with
        // data.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            val index = data.getIntExtra("idUsuario", 0)
            val user = data.getSerializableExtra("perfilUsuario") as Usuario

            adapter.updatePessoa(user, index)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both extras must be read before setupViews, which uses nomeUsuario as the subtitle and
        // loads followers for userId.
        userId = intent.extras.getInt("idUsuario")
        nomeUsuario = intent.extras.getString("nomeUsuario")

        setupServices()
        setupViews()
    }
}
