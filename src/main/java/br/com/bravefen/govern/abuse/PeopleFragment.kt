package br.com.bravefen.govern.abuse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.activity.PerfilUsuarioActivity
import br.com.bravefen.govern.adapter.PessoaAdapter
import br.com.bravefen.govern.fragment.BaseFragment
import br.com.bravefen.govern.model.Usuario
import br.com.bravefen.govern.network.NetworkProvider
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.ShareHelper
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.service.ProfileApi
import okhttp3.OkHttpClient
import retrofit2.Call

class PeopleFragment : BaseFragment() {

    companion object {
        /**
         * The same code is sent by startActivityForResult and checked in onActivityResult;
         * changing one side alone stops results from being applied.
         */
        fun requestCode() = 1
    }

    private lateinit var convidarAmigos: Button

    private lateinit var mensagem: TextView

    private lateinit var pessoasContainer: RecyclerView

    private lateinit var txtBusca: EditText

    private lateinit var progressBar: ProgressBar

    /**
     * Bound to the looper of the thread that creates the fragment. The delayed search touches
     * views, so the fragment is expected to be built on the main thread.
     */
    private val handler: Handler = Handler()

    /**
     * Chamada HTTP que consulta os usuarios via servidor
     */
    private var chamadaBusca: Call<List<Usuario>>? = null

    /**
     * Instancia do servico para consultas pre configuradas de perfis
     */
    private lateinit var perfilService: ProfileApi
    /**
     * Kept so the same HTTP client instance is the one handed to createRetrofit.
     */
    private lateinit var httpClient: OkHttpClient

    /**
     * Adaptador que exibe os dados
     */
    private lateinit var adaptadorPessoa: PessoaAdapter

    /**
     * Lista de pessoas que sera exibidas
     */
    private var pessoas: List<Usuario> = listOf()

    /**
     * Exibe uma mensagem de erro, com a acao opcional de tentar novamente
     */
    private fun mostrarErro(recurso: Int, duration: Int = Snackbar.LENGTH_INDEFINITE, acao: (() -> Unit)? = null) {
        // After the view is destroyed there is nowhere to anchor the Snackbar, so the error is
        // dropped silently.
        val view = view ?: return
        // The default LENGTH_INDEFINITE keeps the error on screen until it is dismissed or the
        // retry action is used.
        Snackbar.make(view, recurso, duration).also {
            if (acao != null) {
                // Retry only appears when an action is given, and it reruns that same action with
                // its original arguments.
                it.setAction(R.string.tentar_novamente) { _ ->
                    acao()
                }
            }
        }.show()
    }

    /**
     * The row position goes into the intent so the opened profile can report back which row
     * changed.
     */
    private fun itemClicado(usuario: Usuario, posicao: Int) {
        // Cria a intencao de abrir a activity
        val intent = Intent(context, PerfilUsuarioActivity::class.java)
        // Adiciona o id do usuario
        intent.putExtra("idUsuario", usuario.idUsuario)
        // Adiciona a posicao da linha
        intent.putExtra("posicao", posicao)
        // Abre a activity
        startActivityForResult(intent, requestCode())
    }

    /**
     * Instancia os servicos que sera usado no fragment
     */
    private fun initServices() {
        // Obtém a instancia do cliente HTTP
        httpClient = NetworkProvider.instance.createHttpClient(context)
        // Obtém a instancia do serviço de perfil
        perfilService = NetworkProvider.instance.createRetrofit(context, httpClient)
                // Instancia a interface de perfil
                .create(ProfileApi::class.java)
    }

    /**
     * Loads the initial list shown before any search. A failure offers a retry that calls this
     * method again.
     */
    private fun consultarPerfisPopulares() {
        // Consulta os perfis mais populares
        perfilService.getPopularProfiles().enqueueWithResult { result ->
            when (result) {
                is Result.Success -> consultarPerfisPopularesSucesso(result.body)
                is Result.Failure -> consultarPerfisPopularesErro(result)
            }
        }
    }

    /**
     * Executado quando houver sido obtidos perfis populares
     *
     * @param perfis Perfis obtidos
     */
    private fun consultarPerfisPopularesSucesso(perfis: List<Usuario>) {
        // Atualiza la lista mostrada ao usuario
        pessoas = perfis
        // Atualiza a mensagem que é exibida sobre a consulta
        atualizarMensagem()
        // Exibe a lista de perfis
        pessoasContainer.visibility = View.VISIBLE
        // Esconde a barra de progresso
        progressBar.visibility = View.GONE
    }

    /**
     * Executado quando ocorrer erro ao consultar os perfis
     *
     * @param resultado Resultado com o erro
     */
    private fun consultarPerfisPopularesErro(resultado: Result.Failure<*>) {
        // Loga o problema
        resultado.logError()
        // Exibe o erro de consultar o usuario
        mostrarErro(R.string.erro_consultar_usuario) { ->
            consultarPerfisPopulares()
        }
    }

    /**
     * Atualiza a mensagem que é exibida sobre a consulta
     */
    private fun atualizarMensagem() {
        // Verifica se a lista de pessoas esta vazia
        if (pessoas.isEmpty()) {
            // Quantidade de caracteres que falta
            val soma = 3 - txtBusca.text.length
            // Configura o texto de digitar mais 'n' caracteres
            mensagem.text = mensagem.context.getString(R.string.informe_mais_n_caracteres, soma)
        } else {
            // Configura o texto para perfis populares
            mensagem.setText(R.string.pessoas_mais_populares)
        }
        // Exibe a mensagem
        mensagem.visibility = View.VISIBLE
        // Esconde o botao de convidar
        convidarAmigos.visibility = View.GONE
        // Exibe os perfis populares
        adaptadorPessoa.pessoas = pessoas.toMutableList()
    }

    private fun seguirClicado(usuario: Usuario, posicao: Int) {
        // The current estaSeguindo flag picks unfollow or follow, so the same click toggles the
        // state.
        perfilService.let { s ->
            if (usuario.estaSeguindo) s.unfollow(usuario.idUsuario) else s.follow(usuario.idUsuario)
        }.enqueueWithResult { resultado ->
            when (resultado) {
                is Result.Success -> seguirOuDeixarSeguirSucesso(resultado.body, usuario, posicao)
                is Result.Failure -> seguirOuDeixarSeguirErro(resultado, usuario, posicao)
            }
        }
    }

    /**
     * Executado quando um usuário for seguido ou deixado de seguir com sucesso
     */
    private fun seguirOuDeixarSeguirSucesso(perfil: Usuario, usuario: Usuario, posicao: Int) {
        // Muda o estado do usuario na UI
        adaptadorPessoa.updatePessoa(perfil, posicao)
        // Exibe para o usuario
        view?.let {
            // The text follows the state the server returned in perfil, not the one requested, so
            // the message matches the row just updated.
            Snackbar.make(it, it.context.getString(if (perfil.estaSeguindo)
                R.string.agora_voce_segue_usuario
            else R.string.voce_deixou_de_seguir_usuario, perfil.primeiroNomeUsuario), Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Executado quando ocorrer erro ao seguir ou deixar de seguir um usuário
     */
    private fun seguirOuDeixarSeguirErro(resultado: Result.Failure<*>, usuario: Usuario, posicao: Int) {
        // Loga o problema
        resultado.logError()
        // Exibe o problema ao usuário
        mostrarErro(R.string.erro_seguir) { ->
            seguirClicado(usuario, posicao)
        }
    }


    /**
     * Runs on every edit of the search field. Empty text with popular profiles loaded shows the
     * popular list again. Text of 1 to 2 characters cancels both the pending and the running
     * search, empties the list and asks for more characters; for "a" this is 3 - 1 = 2 more. Three
     * or more characters schedule a search.
     */
    private fun realizarBuscaAtrasoExpirou(texto: String) {
        // Esconde a barra de progresso
        progressBar.visibility = View.GONE

        // Verifica se digitou algo
        if (texto.isEmpty() && pessoas.isNotEmpty()) {
            // Atualiza a mensagem que é exibida sobre a consulta
            atualizarMensagem()

        } else if (texto.length < 3) {
            // Cancela buscas agendadas
            handler.removeCallbacksAndMessages(null)

            // Cancela uma chamada em andamento
            chamadaBusca?.cancel()
            // Limpa os perfis populares
            adaptadorPessoa.pessoas = arrayListOf()
            // Quantidade de caracteres que falta
            val soma = 3 - texto.length
            // Configura o texto de digitar mais 'n' caracteres
            mensagem.text = mensagem.context.getString(R.string.informe_mais_n_caracteres, soma)
            // Exibe a mensagem
            mensagem.visibility = View.VISIBLE
            // Esconde o botao de convidar
            convidarAmigos.visibility = View.GONE

        } else {
            // Agenda a tarefa
            buscarPessoas(texto)
        }
    }

    /**
     * Debounces the search. Each call drops every pending callback on the handler, so only the
     * last text typed within 1000 ms reaches the server. Any in-flight call is cancelled just
     * before the new request is sent, so an older response never replaces a newer one. Only this
     * fragment posts to the handler, so clearing everything removes nothing else.
     */
    private fun buscarPessoas(busca: String) {
        // Esconde a mensagem
        mensagem.visibility = View.GONE
        // Esconde o botao de convidar
        convidarAmigos.visibility = View.GONE

        // Cancela buscas agendadas
        handler.removeCallbacksAndMessages(null)

        // Configura o que ocorrerá quando o tempo expirar
        handler.postDelayed({ ->
            // Exibe a barra de progresso
            progressBar.visibility = View.VISIBLE
            // Cancela uma chamada em andamento
            chamadaBusca?.cancel()
            // Cria a requisicao de perfil
            chamadaBusca = perfilService.searchProfiles(busca)
            // Envia a requisicao
            chamadaBusca?.enqueueWithResult { result ->
                when(result) {
                    is Result.Success -> buscarPessoasSucesso(result.body, busca)
                    is Result.Failure -> buscarPessoasErro(result, busca)
                }
            }
        }, 1000)
    }

    /**
     * Executado quando a busca de pessoas for finalizada com sucesso
     */
    private fun buscarPessoasSucesso(pessoas: List<Usuario>, busca: String) {
        // Verifica se nenhuma pessoa foi encontrada
        if (pessoas.isEmpty()) {
            // Altera o texto da mensagem
            mensagem.setText(R.string.nenhuma_pessoa_encontrada)
            // Exibe a mensagem
            mensagem.visibility = View.VISIBLE
            // Exibe o botao de convidar
            convidarAmigos.visibility = View.VISIBLE
        }
        // Atualiza la lista mostrada ao usuario
        adaptadorPessoa.pessoas = pessoas.toMutableList()
        // Esconde a barra de progresso
        progressBar.visibility = View.GONE
    }

    /**
     * Executado quando ocorrer erro ao buscar pessoas
     */
    private fun buscarPessoasErro(resultado: Result.Failure<*>, busca: String) {
        // Loga o problema
        resultado.logError()
        // Exibe o erro ao usuario
        mostrarErro(R.string.erro_consultar_usuario) { ->
            // Tenta buscar perfis novamente
            buscarPessoas(busca)
        }
    }

    /**
     * progressBar and the other views are assigned before consultarPerfisPopulares, because its
     * callbacks change their visibility.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Infla o layout em um objeto da view
        val view = inflater.inflate(R.layout.fragment_pessoas, container, false)
        // Obtem o campo de busca
        txtBusca = view.findViewById(R.id.buscaPessoas) as EditText
        // Configura um monitor de alteracao no texto
        txtBusca.addTextChangedListener(object : TextWatcher {
            // Fires after any change to the text, so every keystroke goes through the length
            // checks in realizarBuscaAtrasoExpirou.
            override fun afterTextChanged(s: Editable) {
                realizarBuscaAtrasoExpirou(s.toString())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Obtem a mensagem e o botao de convidar
        mensagem = view.findViewById(R.id.mensagem) as TextView
        // Hidden by default in the search flow and shown only when a search returns no people, as
        // a way to invite friends instead.
        convidarAmigos = view.findViewById(R.id.convidarAmigos) as Button
        // Configura o que ocorrera ao clicar
        convidarAmigos.setOnClickListener { _ ->
            // Compartilha o aplicativo
            startActivity(ShareHelper.createShareAppIntent(context))
        }
        // Configura um animador padrao
        val animator = DefaultItemAnimator()
        // Desabilita animacoes de alteracao
        animator.setSupportsChangeAnimations(false)
        // Obtem a lista de pessoas
        pessoasContainer = view.findViewById(R.id.pessoas) as RecyclerView
        // Configura o adaptador da lista
        pessoasContainer.apply {
            // Informa que o tamanho da lista nao muda com o conteudo
            setHasFixedSize(true)
            // Configura o gerenciador de layout como sendo um de lista
            layoutManager = LinearLayoutManager(this@PeopleFragment.context)
            // Define o animador padrao
            itemAnimator = animator
            // Define o adaptador
            adapter = adaptadorPessoa
        }
        // Obtem a barra de progresso
        progressBar = view.findViewById(R.id.progressBar) as ProgressBar
        // Consulta os usuarios
        consultarPerfisPopulares()
        // Retorna
        return view
    }

    override fun hasFab(): Boolean {
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a scheduled search and the one in flight
        handler.removeCallbacksAndMessages(null)
        chamadaBusca?.cancel()
    }

    /**
     * Only applies results for this fragment's request code that finished with RESULT_OK and carry
     * data. A missing idUsuario extra reads as 0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Verifica se é o resultado esperado
        if (requestCode == requestCode() && resultCode == Activity.RESULT_OK && data != null) {
            // Id do usuario
            val idUsuario = data.getIntExtra("idUsuario", 0)
            // Perfil do usuario
            val perfil = data.getSerializableExtra("perfilUsuario") as Usuario
            // Atualiza o adaptador
            adaptadorPessoa.updatePessoa(perfil, idUsuario)
        }
    }

    /**
     * Services and the adapter are built here, before onCreateView. The list setup and the first
     * query there depend on both already existing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cria os servicos
        initServices()
        // Instancia o adaptador responsavel por exibir as pessoas
        adaptadorPessoa = PessoaAdapter(
                context!!,
                this::itemClicado,
                this::seguirClicado)

    }
}
