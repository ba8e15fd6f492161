/*
 * Shows a politician's profile. It starts from the summary passed in the launching intent, draws
 * its photo and name at once, then fetches the full record and fills in details, follow state,
 * counts, opinion indicators, declared assets, recent mentions and government proposals. Taps lead
 * to other screens, and results from the vote screen or an edited post come back through
 * onActivityResult to refresh the data. On back or up, the possibly changed summary and its list
 * position go back to the caller as the result. Most actions wait until the full record has
 * loaded, which the code checks with isInitialized on politico.
 */
package br.com.bravefen.govern.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.CardView
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.abuse.ComentariosFragment
import br.com.bravefen.govern.adapter.EleicaoAdapter
import br.com.bravefen.govern.adapter.IndicatorAdapter
import br.com.bravefen.govern.adapter.MentionAdapter
import br.com.bravefen.govern.adapter.PropostaAdapter
import br.com.bravefen.govern.actions.PostActions
import br.com.bravefen.govern.model.BemResumido
import br.com.bravefen.govern.model.Politico
import br.com.bravefen.govern.model.PropostaCandidatura
import br.com.bravefen.govern.politico.Post
import br.com.bravefen.govern.service.LikeApi
import br.com.bravefen.govern.service.LikeController
import br.com.bravefen.govern.service.PoliticianApi
import br.com.bravefen.govern.service.PostApi
import br.com.bravefen.govern.network.Dimens
import br.com.bravefen.govern.network.ImageLoader
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.network.Formats.formatQuantity
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Also acts as the comments listener, so comment counts changed elsewhere update the matching card
 * in the horizontal mentions list.
 */
class ResumoPoliticoActivity : BaseActivity(), ComentariosFragment.ComentariosListener {
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var toolbar: Toolbar
    private lateinit var logoGovernView: ImageView
    private lateinit var avatarFundoView: SimpleDraweeView
    private lateinit var avatarView: SimpleDraweeView
    private lateinit var nomePoliticoView: TextView
    private lateinit var descricaoView: TextView
    private lateinit var seguirButton: AppCompatButton
    private lateinit var seguidoresButton: Button
    private lateinit var mencoesButton: Button
    private lateinit var denunciasButton: Button
    private lateinit var nomeCompletoView: TextView
    private lateinit var idadeView: TextView
    private lateinit var estadoCivilView: TextView
    private lateinit var escolaridadeView: TextView
    private lateinit var blocoPesquisaOpiniaoView: View
    private lateinit var aNotaEView: TextView
    private lateinit var voteParaVerButton: Button
    private lateinit var indicadoresList: RecyclerView
    private lateinit var mudarVotosButton: Button
    private lateinit var blocoBensDeclaradosView: View
    private lateinit var bensDeclaradosList: RecyclerView
    private lateinit var blocoMencoesCard: CardView
    private lateinit var ultimasMencoesList: RecyclerView
    private lateinit var blocoPropostasCard: CardView
    private lateinit var propostasGovernoList: RecyclerView
    private lateinit var progressoView: View
    /**
     * Created in initPresenters and used for loading the profile and for follow and unfollow
     * calls.
     */
    private lateinit var politicoService: PoliticianApi
    /**
     * Passed to every MentionAdapter built in bindPoliticoData, so each mention card shares the
     * same like and post handling.
     */
    private lateinit var acaoPostCallback: PostActions
    /**
     * The summary read from the intent. It is available right after onCreate, so it supplies the
     * id and name for every request and screen launch, and its estaSeguindo is kept in step with
     * follow changes so that saveResult can return it.
     */
    private lateinit var politicoResumido: Politico
    /**
     * The full record from the server, which is a different type from the summary. It stays
     * uninitialized until the first successful load, and a follow or unfollow response replaces
     * it.
     */
    private lateinit var politico: br.com.bravefen.govern.politico.Politico

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the summary there is nothing to show. Returning before initPresenters and
        // initViews means no lateinit view is ever touched on this path.
        if (!intent.hasExtra(politicoExtraKey)) {
            finish()
            return
        }
        politicoResumido = intent.getSerializableExtra(politicoExtraKey) as Politico
        // The order matters: loadPoliticoData needs the service from initPresenters and the views
        // from initViews.
        initPresenters()
        initViews()
        loadPoliticoData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The result has to be set before the activity finishes, or the caller never
                // receives it.
                saveResult()
                supportFinishAfterTransition()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * REQUEST_CODE comes back from the vote screen, and the politician is reloaded only on
     * RESULT_OK. PostActions.requestCode brings back an edited post, which replaces the item at
     * its adapter position in the mentions list. The cast makes Kotlin read PostActions.Companion
     * as the Java static field, not the nested class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // REQUEST_CODE is 1, from the companion object.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) loadPoliticoData()
        } else if (requestCode == (PostActions.Companion as PostActions.Companion).requestCode) {
            val extras = data?.extras
            if (extras != null) {
                val post = extras.getSerializable("post") as Post?
                val adapterPosition = extras.getInt("adapterPosition")
                val postAdapter = ultimasMencoesList.adapter as MentionAdapter
                postAdapter.updatePost(adapterPosition, post)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        saveResult()
        super.onBackPressed()
    }

    override fun onComentariosChanged(comentarios: Int, posicao: Int) {
        val postAdapter = ultimasMencoesList.adapter as MentionAdapter
        // The safe cast skips the update when the item at that position isn't a Post.
        val post = postAdapter.posts[posicao] as? Post
        if (post != null) {
            post.comentarios = comentarios
            // Change animations are turned off in initViews, so this rebinds the card without a
            // cross-fade.
            postAdapter.notifyItemChanged(posicao)
        }
    }

    private fun saveResult() {
        // A result is set only when the caller passed a list position. For example, if the caller
        // sent position 3 and the user followed the politician here, it gets back the summary with
        // estaSeguindo true and position 3.
        if (intent.hasExtra(posicaoExtraKey)) {
            val intent = Intent()
            intent.putExtra(politicoExtraKey, politicoResumido)
            intent.putExtra(posicaoExtraKey, this.intent.extras.getInt(posicaoExtraKey))
            setResult(RESULT_OK, intent)
        }
    }

    private fun initPresenters() {
        politicoService = retrofit.create(PoliticianApi::class.java)
        val likeController = LikeController(this, retrofit.create(LikeApi::class.java))
        // The third argument is passed as null and the activity itself as the last one.
        acaoPostCallback = PostActions(likeController, retrofit.create(PostApi::class.java), null, this)
    }

    private fun initViews() {
        setContentView(R.layout.activity_resumo_politico)
        coordinatorLayout = findViewById(R.id.coordinator)
        // Shows the politician's name in the toolbar once the content leaves the top
        findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            val color: Int
            val title: String?
            val visibility: Int
            if (scrollY == 0) {
                color = android.R.color.transparent
                title = null
                visibility = View.VISIBLE
            } else if (oldScrollY == 0) {
                color = R.color.colorPrimary
                title = politicoResumido.nomePolitico
                visibility = View.GONE
            } else return@setOnScrollChangeListener
            toolbar.setBackgroundColor(ContextCompat.getColor(this, color))
            toolbar.title = title
            logoGovernView.visibility = visibility
        }
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        logoGovernView = findViewById(R.id.logoGovern)
        avatarFundoView = findViewById(R.id.avatarFundo)
        avatarView = findViewById(R.id.avatar)
        avatarView.setOnClickListener{
            // The full-size image opens only after the full record has loaded and only if it has a
            // photo URL; otherwise the tap does nothing.
            if (::politico.isInitialized) politico.urlFoto?.let{urlImagem ->
                val intent = Intent(this, ImageActivity::class.java)
               intent.putExtra("urlImagem" , urlImagem)
                startActivity(intent)
            }

        }
        nomePoliticoView = findViewById(R.id.nomePolitico)
        descricaoView = findViewById(R.id.descricao)
        seguirButton = findViewById<AppCompatButton>(R.id.seguir).apply {
            setOnClickListener {
                executeToggleFollow()
            }
        }
        seguidoresButton = findViewById(R.id.seguidores)
        mencoesButton = findViewById<Button>(R.id.mencoes).apply {
            setOnClickListener {
                startMencoesActivity()
            }
        }
        denunciasButton = findViewById<Button>(R.id.denuncias).apply {
            setOnClickListener {
                startDenunciasActivity()
            }
        }
        nomeCompletoView = findViewById(R.id.nomeCompleto)
        idadeView = findViewById(R.id.idade)
        estadoCivilView = findViewById(R.id.estadoCivil)
        escolaridadeView = findViewById(R.id.escolaridade)
        blocoPesquisaOpiniaoView = findViewById(R.id.blocoPesquisaOpiniao)
        aNotaEView = findViewById(R.id.aNotaE)
        voteParaVerButton = findViewById<Button>(R.id.voteParaVer).apply {
            setOnClickListener {
                startVotoIndicadoresActivity()
            }
        }
        indicadoresList = findViewById<RecyclerView>(R.id.indicadores).apply {
            // Each list sits inside the NestedScrollView and has its own nested scrolling turned
            // off, so the page scrolls as one piece.
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(this@ResumoPoliticoActivity)
        }
        mudarVotosButton = findViewById<Button>(R.id.mudarVotos).apply {
            setOnClickListener {
                startVotoIndicadoresActivity()
            }
        }
        blocoBensDeclaradosView = findViewById(R.id.blocoBensDeclarados)
        bensDeclaradosList = findViewById<RecyclerView>(R.id.bensDeclarados).apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(this@ResumoPoliticoActivity)
        }
        blocoMencoesCard = findViewById(R.id.blocoMencoes)
        ultimasMencoesList = findViewById<RecyclerView>(R.id.ultimasMencoes).apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            // Mentions scroll sideways, while the other lists are vertical.
            layoutManager = LinearLayoutManager(this@ResumoPoliticoActivity, RecyclerView.HORIZONTAL, false)
            val animator = DefaultItemAnimator()
            // The cards refreshed by notifyItemChanged and updatePost are redrawn in place instead
            // of cross-fading.
            animator.supportsChangeAnimations = false
            itemAnimator = animator
        }
        findViewById<Button>(R.id.verMencoes).setOnClickListener {
            startMencoesActivity()
        }
        blocoPropostasCard = findViewById(R.id.blocoPropostasGoverno)
        propostasGovernoList = findViewById<RecyclerView>(R.id.propostasGoverno).apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(this@ResumoPoliticoActivity)
        }
        progressoView = findViewById(R.id.progresso)
    }

    private fun loadPoliticoData() {
        // The spinner stays up until bindPoliticoData hides it. After a failure it stays visible
        // behind the Snackbar.
        progressoView.visibility = View.VISIBLE
        // These fields come from the summary, so the header is filled in while the request is
        // still running.
        ImageLoader.load(avatarFundoView, politicoResumido.urlFoto, R.drawable.placeholder_usuario)
        avatarView.setImageURI(politicoResumido.urlFoto)
        nomePoliticoView.text = politicoResumido.nomePolitico
        politicoService.getPolitician(politicoResumido.idPolitico).enqueueWithResult { result ->
            when (result) {
                is Result.Success -> {
                    politico = result.body
                    // The mentions are replaced by a new list made with toList before
                    // MentionAdapter receives them.
                    politico.ultimasMencoes = politico.ultimasMencoes.toList()
                    bindPoliticoData()
                }
                is Result.Failure -> {
                    result.logError()
                    Snackbar.make(coordinatorLayout, R.string.erro_carregar_politico, Snackbar.LENGTH_INDEFINITE).apply {
                        // Retry runs the whole load again, header included. The Snackbar is
                        // indefinite, so it stays until the user acts on it.
                        setAction(R.string.tentar_novamente) { loadPoliticoData() }
                        show()
                    }
                }
            }
        }
    }

    private fun bindPoliticoData() {
        // A missing description hides the text view instead of leaving it blank.
        if (politico.descricao != null) {
            descricaoView.text = politico.descricao
        } else {
            descricaoView.visibility = View.GONE
        }
        bindFollowAndCounts()
        nomeCompletoView.text = politico.nomeCompleto
        idadeView.text = getString(R.string.idade_anos , politico.idade)
        estadoCivilView.text = politico.estadoCivil
        escolaridadeView.text = politico.grauInstrucao
        // While a vote is pending, the indicators stay hidden behind a prompt to vote. Once the
        // vote is made, they show with the average, and the button to change votes appears only if
        // podeVotar is true.
        if (politico.votoPendente) {
            aNotaEView.visibility = View.VISIBLE
            voteParaVerButton.visibility = View.VISIBLE
            indicadoresList.visibility = View.GONE
            mudarVotosButton.visibility = View.GONE
        } else {
            aNotaEView.visibility = View.GONE
            voteParaVerButton.visibility = View.GONE
            // With no indicators, the whole opinion block is hidden, prompt and list included.
            if (politico.indicadores.isEmpty())
                blocoPesquisaOpiniaoView.visibility = View.GONE
            else {
                // The !! means mediaIndicadores must be non-null whenever indicadores is
                // non-empty, or this line throws.
                indicadoresList.adapter = IndicatorAdapter(politico.mediaIndicadores!!, politico.indicadores)
                indicadoresList.visibility = View.VISIBLE
                mudarVotosButton.visibility = if (politico.podeVotar) View.VISIBLE else View.GONE
            }
        }
        // Each remaining section works the same way: an empty list hides its block, and a
        // non-empty one gets an adapter whose click goes to the matching start method.
        if (politico.resumoBens.isEmpty())
            blocoBensDeclaradosView.visibility = View.GONE
        else
            bensDeclaradosList.adapter = EleicaoAdapter(politico.resumoBens, ::startBensActivity)
        if (politico.ultimasMencoes.isEmpty())
            blocoMencoesCard.visibility = View.GONE
        else
            ultimasMencoesList.adapter = MentionAdapter(politico.ultimasMencoes, acaoPostCallback)
        if (politico.resumoPropostasGoverno.isEmpty())
            blocoPropostasCard.visibility = View.GONE
        else
            propostasGovernoList.adapter = PropostaAdapter(politico.resumoPropostasGoverno, ::startPropostaIntent)
        progressoView.visibility = View.GONE
    }

    private fun bindFollowAndCounts() {
        val seguirRes: Int
        val textColor: Int
        val backgroundColor: Int
        // A followed politician gets white text on the accent color. Otherwise the button takes
        // its text and background colors from the theme attributes.
        if (politico.estaSeguindo) {
            seguirRes = R.string.seguindo
            textColor = ContextCompat.getColor(seguirButton.context , android.R.color.white)
            backgroundColor = ContextCompat.getColor(seguirButton.context, R.color.colorAccent)
        } else {
            seguirRes = R.string.seguir
            textColor = Dimens.instance.getThemeColor(seguirButton.context , android.R.attr.textColorPrimary)
            backgroundColor = Dimens.instance.getThemeColor(seguirButton.context, R.attr.colorButtonNormal)
        }
        seguirButton.text = getString(seguirRes)
        seguirButton.setTextColor(textColor)
        // The color is set as a background tint list, so the button keeps its drawable shape.
        ViewCompat.setBackgroundTintList(seguirButton, ColorStateList.valueOf(backgroundColor))
        // The three counts use plural resources, so the wording follows the number.
        seguidoresButton.text = formatQuantity(this , R.plurals.numero_seguidores ,  politico.seguidores)
        mencoesButton.text = formatQuantity(this ,    R.plurals.numero_mencoes , politico.mencoes )
        denunciasButton.text = formatQuantity(this , R.plurals.numero_denuncias , politico.denuncias)
    }

    private fun executeToggleFollow() {
        // Before the politician has loaded there is no follow state to toggle.
        if (!::politico.isInitialized) return
        // The request is picked from the current state, so every tap flips it. A retry from the
        // Snackbar checks the state again instead of repeating the old call.
        val request = if (politico.estaSeguindo)
            politicoService.unfollow(politico.idPolitico)
        else
            politicoService.follow(politico.idPolitico)
        request.enqueueWithResult { result ->
            when(result) {
                is Result.Success -> {
                    // The response replaces the whole full record, and then only the follow flag
                    // is copied into the summary that saveResult sends back.
                    politico = result.body
                    politicoResumido.estaSeguindo = politico.estaSeguindo
                    bindFollowAndCounts()
                }
                is Result.Failure -> {
                    result.logError()
                    Snackbar.make(coordinatorLayout, R.string.erro_seguir, Snackbar.LENGTH_INDEFINITE).apply {
                        // Retry goes through executeToggleFollow again, so it re-reads
                        // estaSeguindo before sending anything.
                        setAction(R.string.tentar_novamente) { executeToggleFollow() }
                        show()
                    }
                }
            }
        }
    }

    private fun startMencoesActivity() {
        // With zero mentions, or before the politician has loaded, the button does nothing.
        if (::politico.isInitialized && politico.mencoes != 0) {
            val intent = Intent(this, MencoesPoliticoActivity::class.java)
            intent.putExtra(BasePoliticoFeedActivity.idPoliticoKey, politicoResumido.idPolitico)
            intent.putExtra(BasePoliticoFeedActivity.nomePoliticoKey, politicoResumido.nomePolitico)
            startActivity(intent)
        }
    }

    private fun startDenunciasActivity() {
        // With zero reports, or before the politician has loaded, the button does nothing.
        if (::politico.isInitialized && politico.denuncias != 0) {
            val intent = Intent(this, DenunciasPoliticoActivity::class.java)
            intent.putExtra(BasePoliticoFeedActivity.idPoliticoKey, politicoResumido.idPolitico)
            intent.putExtra(BasePoliticoFeedActivity.nomePoliticoKey, politicoResumido.nomePolitico)
            startActivity(intent)
        }
    }

    private fun startVotoIndicadoresActivity() {
        // Without the full record there is no vote state yet, so the tap is ignored.
        if (!::politico.isInitialized) return
        val intent = Intent(this, VotoIndicadoresActivity::class.java)
        intent.putExtra(VotoIndicadoresActivity.idPoliticoKey, politico.idPolitico)
        intent.putExtra(VotoIndicadoresActivity.nomePoliticoKey, politicoResumido.nomePolitico)
        // When the result is RESULT_OK, onActivityResult reloads the whole profile, which redraws
        // the indicators after the vote.
        startActivityForResult(intent, REQUEST_CODE)
    }

    private fun startBensActivity(asset: BemResumido) {
        val intent = Intent(this, BensPoliticoActivity::class.java)
        // Assets are opened by the candidacy id of the row that was tapped, not by the politician
        // id.
        intent.putExtra(BensPoliticoActivity.candidaturaIdKey, asset.idCandidatura)
        intent.putExtra(BensPoliticoActivity.politicoNameKey, politicoResumido.nomePolitico)
        startActivity(intent)
    }

    private fun startPropostaIntent(proposta: PropostaCandidatura) {
        val uri = Uri.parse(proposta.urlProposta)
        // The first attempt asks for a viewer that accepts PDF for this URL.
        val intent = Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, "application/pdf") }
        val resInfos = packageManager.queryIntentActivities(intent, 0)
        // Setting data on an Intent clears its type, so when no PDF handler is found the intent
        // becomes a plain view of the URL.
        if (resInfos.isEmpty()) intent.data = uri
        startActivity(intent)
    }

    companion object {
        /**
         * This code ties the vote screen launched in startVotoIndicadoresActivity to its handling
         * in onActivityResult.
         */
        private val REQUEST_CODE = 1
        /**
         * Both keys are read from the launching intent in onCreate and saveResult, and written
         * into the returned result, so the caller uses the same names both ways.
         */
        val politicoExtraKey = "politico"
        val posicaoExtraKey = "posicao"
    }
}
