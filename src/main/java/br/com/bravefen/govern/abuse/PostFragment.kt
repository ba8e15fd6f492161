/*
 * Shows one post in a fragment. It reads the post from its arguments, draws it on the views at
 * once, then fetches a fresh copy from the server and draws it again. The post field is the state
 * that everything shares: like and dislike taps change its like state in place and pass it to
 * LikeController, comment totals from ComentariosFragment are written into it, and the menu, share
 * and delete actions read it. onCreate must run before onCreateView, because the services built
 * there are used by the fetch that onCreateView starts. Reports also get a category block and a
 * lite-mode map.
 */
package br.com.bravefen.govern.abuse

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import br.com.bravefen.govern.R
import br.com.bravefen.govern.GovernApplication
import br.com.bravefen.govern.activity.ImageActivity
import br.com.bravefen.govern.activity.PerfilUsuarioActivity
import br.com.bravefen.govern.activity.PostActivity
import br.com.bravefen.govern.network.DrawableUtils
import br.com.bravefen.govern.network.Formats
import br.com.bravefen.govern.network.NetworkProvider
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.Session
import br.com.bravefen.govern.network.ShareHelper
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.politico.ContentType
import br.com.bravefen.govern.politico.Post
import br.com.bravefen.govern.politico.Report
import br.com.bravefen.govern.politico.User
import br.com.bravefen.govern.service.LikeApi
import br.com.bravefen.govern.service.LikeController
import br.com.bravefen.govern.service.PostApi
import br.com.bravefen.govern.service.ReportApi

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

import java.util.Locale

/**
 * Implements ComentariosListener so that the comments dialog, which gets this fragment as its
 * target fragment, can send back new comment totals through onComentariosChanged.
 */
class PostFragment : Fragment(), ComentariosFragment.ComentariosListener {

    /**
     * The post currently bound. It is assigned only in bindPost, so reading it before
     * loadArguments runs throws UninitializedPropertyAccessException.
     */
    private lateinit var post: Post
    /**
     * This fragment's own OkHttp client, which is also handed to Retrofit in onCreate, so
     * onDestroy can cancel every call that these services have queued.
     */
    private lateinit var httpClient: okhttp3.OkHttpClient
    private lateinit var postService: PostApi
    private lateinit var reportService: ReportApi
    private lateinit var likeManager: LikeController

    /**
     * All view fields are assigned in onCreateView before loadArguments runs, which is what lets
     * bindPost use them without checks.
     */
    private lateinit var content: LinearLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var avatar: SimpleDraweeView
    private lateinit var perfilVerificado: ImageView
    private lateinit var titulo: TextView
    private lateinit var subtitulo: TextView
    private lateinit var conteudo: TextView
    private lateinit var imagem: SimpleDraweeView
    private lateinit var curtir: Button
    private lateinit var naoCurtir: Button
    private lateinit var comentarios: Button
    private lateinit var blocoCategoriaDenuncia: LinearLayout
    private lateinit var tituloDenuncia: TextView
    private lateinit var categoriaDenuncia: TextView
    private lateinit var corDenuncia: View
    private lateinit var blocoLocalizacao: LinearLayout

    /**
     * Returns the live post, which includes local like changes and updated comment totals, not
     * only what the server last sent.
     */
    fun getPost(): Post {
        return post
    }

    /**
     * The field is saved before the context check, so a late server answer still updates the post
     * even when the views can no longer be drawn.
     */
    private fun bindPost(post: Post) {
        // Salva dados do post na instância
        this.post = post

        // getContext() is null once the fragment is detached, and in that case no view is touched.
        val context: Context? = getContext()
        if (context != null) {

            // Avatar do usuário
            avatar.setImageURI(post.urlFotoUsuario)

            // Nome do usuário
            titulo.setText(post.nomeUsuario)

            // Exibe badge de verificado
            if (post.usuarioVerificado == true) {
                // The comparison with true shows the badge only for true; false, or null if the
                // type allows it, hides it.
                perfilVerificado.setVisibility(View.VISIBLE)
            } else {
                perfilVerificado.setVisibility(View.GONE)
            }

            // Timestamp
            var timestamp: CharSequence = Formats.formatRelativeTime(context, post.timestamp)
            // The city is added after the relative time, giving text such as the formatted time,
            // then " - ", then the city name.
            if (post.nomeCidade != null) {
                timestamp = timestamp.toString() + " - " + post.nomeCidade
            }
            subtitulo.setText(timestamp)

            // Texto do post
            if (post.texto != null) {
                conteudo.setText(post.texto)
                conteudo.setVisibility(View.VISIBLE)
            } else {
                conteudo.setVisibility(View.GONE)
            }

            // Anexo
            if (post.urlAnexo != null) {
                // Fresco shows the thumbnail request first while the full attachment loads.
                // Passing the old controller lets a rebind reuse the existing one.
                val lowResRequest = com.facebook.imagepipeline.request.ImageRequest.fromUri(post.urlThumbnail)
                val imageRequest = com.facebook.imagepipeline.request.ImageRequest.fromUri(post.urlAnexo)
                val controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                        .setLowResImageRequest(lowResRequest)
                        .setImageRequest(imageRequest)
                        .setOldController(imagem.getController())
                        .build()
                imagem.setController(controller)
                imagem.setVisibility(View.VISIBLE)
            } else {
                imagem.setVisibility(View.GONE)
            }

            // Likes
            updateLikeButtons()

            // Comentários
            comentarios.setText(String.format(Locale.getDefault(),
                    "%d", post.comentarios))

            // Exibe ou oculta os blocos de categoria e localização se for denúncia ou benfeitoria
            if (post is Report) {
                // Inside this branch post is smart-cast to Report, which gives access to its
                // category, the benfeitoria flag and the coordinates; benfeitoria draws green and
                // denuncia draws red.
                categoriaDenuncia.setText(post.nomeCategoria)
                if (post.benfeitoria) {
                    tituloDenuncia.setText(context.getString(R.string.benfeitoria))
                    corDenuncia.setBackgroundResource(R.color.buttonGreen)
                } else {
                    tituloDenuncia.setText(context.getString(R.string.denuncia))
                    corDenuncia.setBackgroundResource(R.color.buttonRed)
                }

                // Cria mapa e marcador
                val options: GoogleMapOptions = GoogleMapOptions()
                        .liteMode(true)
                        .mapToolbarEnabled(false)
                        .camera(CameraPosition.fromLatLngZoom(
                                LatLng(post.latitude, post.longitude),
                                17f))
                // A new lite-mode map fragment is built on every bind, with the camera on the
                // report's coordinates at zoom 17 and the map toolbar turned off.
                val mapFragment: SupportMapFragment = SupportMapFragment.newInstance(options)
                // The callback runs once the map is ready. The marker goes on the camera target,
                // which is the report's LatLng set in the options, and its icon depends on
                // benfeitoria.
                mapFragment.getMapAsync(object : com.google.android.gms.maps.OnMapReadyCallback {
                    override fun onMapReady(googleMap: com.google.android.gms.maps.GoogleMap) {
                        val icon: Bitmap
                        if (post.benfeitoria) {
                            icon = DrawableUtils.getBitmap(context, R.drawable.ic_benfeitoria_mapa)
                        } else {
                            icon = DrawableUtils.getBitmap(context, R.drawable.ic_denuncia_mapa)
                        }
                        googleMap.addMarker(com.google.android.gms.maps.model.MarkerOptions()
                                .position(googleMap.getCameraPosition().target)
                                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(icon)))
                    }
                })
                // This runs on every bindPost of a Report, which includes each fetch and each
                // change in the comment count, so a fetch may answer after the state was saved.
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameMapaLocalizacao, mapFragment)
                        .commitAllowingStateLoss()
                // The category and location blocks are shown only for reports and hidden
                // otherwise, so a rebind never leaves stale report data on screen.
                blocoCategoriaDenuncia.setVisibility(View.VISIBLE)
                blocoLocalizacao.setVisibility(View.VISIBLE)
            } else {
                blocoCategoriaDenuncia.setVisibility(View.GONE)
                blocoLocalizacao.setVisibility(View.GONE)
            }
            // The content layout is made visible only after a post has been bound.
            content.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Asks the server for the post with the id of the one currently bound. Success rebinds and
     * replaces the field; failure shows a snackbar that stays until dismissed and whose action
     * calls this method again. Both paths stop the swipe spinner.
     */
    private fun fetchPost() {
        postService.getPost(post.idPost).enqueueWithResult({ result ->
            if (result is Result.Success) {
                // The body is cast to Post, so a Report answer keeps its subtype and still reaches
                // the report branch of bindPost.
                val post: Post = result.body as Post
                bindPost(post)
                swipeRefreshLayout.setRefreshing(false)
            } else if (result is Result.Failure) {
                swipeRefreshLayout.setRefreshing(false)
                // getView() is null after the view is destroyed, and then the retry snackbar is
                // skipped.
                val view: View? = getView()
                if (view != null) {
                    val snackbar: Snackbar = Snackbar
                            .make(view, R.string.erro_atualizar_post, Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAction(R.string.tentar_novamente, { fetchPost() })
                    snackbar.show()
                }
            }
        })
    }

    /**
     * The counts are read from post as they stand. Only the button that matches situacaoCurtida
     * gets the filled icon, so NENHUM shows both outlines. The tap handlers in this file change
     * only situacaoCurtida, never the counts.
     */
    private fun updateLikeButtons() {
        // Likes
        curtir.setText(String.format(Locale.getDefault(),
                "%d", post.curtidas))
        if (post.situacaoCurtida == Post.LikeState.CURTIDA) {
            curtir.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_thumb_up, 0, 0, 0)
        } else {
            curtir.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_thumb_up_outline, 0, 0, 0)
        }

        // Dislikes
        naoCurtir.setText(String.format(Locale.getDefault(),
                "%d", post.naoCurtidas))
        if (post.situacaoCurtida == Post.LikeState.NAO_CURTIDA) {
            naoCurtir.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_thumb_down, 0, 0, 0)
        } else {
            naoCurtir.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_thumb_down_outline, 0, 0, 0)
        }
    }

    private fun reportAbuse() {
        // Opens the abuse dialog for this post's id with ContentType.POST, under the tag
        // "reportar_abuso".
        val dialog: ReportAbuseDialog = ReportAbuseDialog.newInstance(ContentType.POST, post.idPost)
        dialog.show(getFragmentManager(), "reportar_abuso")
    }

    private fun deletePost() {
        // Deletion runs only when the host is a PostActivity; with any other host nothing happens.
        // The activity is captured before the call so that the callback can finish it.
        val activity: PostActivity? = getActivity() as? PostActivity
        if (activity != null) {
            postService.deletePost(post.idPost).enqueueWithResult({ result ->
                if (result is Result.Success) {
                    Toast.makeText(activity, R.string.conteudo_excluido, Toast.LENGTH_LONG).show()
                    // Sets a null result post on the activity before finishing it.
                    activity.setResultPost(null)
                    activity.finish()
                } else if (result is Result.Failure) {
                    Toast.makeText(activity, R.string.erro_excluir_conteudo, Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    private fun sharePost() {
        // The !! throws if the fragment is not attached.
        val context: Context = getContext()!!
        val shareIntent: Intent = ShareHelper.createSharePostIntent(post, context)
        this.startActivity(shareIntent)
    }

    // Lê o post dos argumentos, exibe e atualiza a partir do servidor
    private fun loadArguments() {
        // The arguments must hold a Post under KEY_POST, as newInstance sets up. Missing arguments
        // throw on the !!, and a value of another type throws on the cast. The cached post is
        // shown first and then refreshed.
        bindPost(getArguments()!!.getSerializable(KEY_POST) as Post)
        fetchPost()
    }

    /**
     * Order matters here. The toolbar, the views and the listeners are set up first, and
     * loadArguments comes last because bindPost reads every view field.
     */
    override fun onCreateView(inflater: LayoutInflater,
                   container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The host must be an AppCompatActivity, or this cast throws.
        val activity: android.support.v7.app.AppCompatActivity = getActivity() as android.support.v7.app.AppCompatActivity
        val view: View = inflater.inflate(R.layout.fragment_post, container, false)

        // Prepara ActionBar
        activity.setSupportActionBar(view.findViewById(R.id.toolbar) as Toolbar)
        activity.getSupportActionBar()?.setDisplayShowTitleEnabled(false)
        activity.getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)

        // Recupera views
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        content = view.findViewById(R.id.content) as LinearLayout
        avatar = content.findViewById(R.id.avatar) as SimpleDraweeView
        perfilVerificado = content.findViewById(R.id.perfilVerificado) as ImageView
        titulo = content.findViewById(R.id.titulo) as TextView
        subtitulo = content.findViewById(R.id.subtitulo) as TextView
        conteudo = content.findViewById(R.id.conteudo) as TextView
        imagem = content.findViewById(R.id.imagem) as SimpleDraweeView
        curtir = view.findViewById(R.id.curtir) as Button
        naoCurtir = view.findViewById(R.id.nao_curtir) as Button
        comentarios = view.findViewById(R.id.comentarios) as Button

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary)
        // A pull to refresh calls fetchPost, which turns the spinner off on success and on failure
        // alike.
        swipeRefreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { fetchPost() })

        // Prepara botões
        avatar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Click handlers read post when clicked, so they always use the most recently
                // bound post.
                val intent: Intent = Intent(activity, PerfilUsuarioActivity::class.java)
                intent.putExtra("idUsuario", post.idUsuario)
                startActivity(intent)
            }
        })
        imagem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent: Intent = Intent(activity, ImageActivity::class.java)
                intent.putExtra("urlImagem", post.urlAnexo)
                intent.putExtra("urlThumb", post.urlThumbnail)
                startActivity(intent)
            }
        })
        // Toggles the like: CURTIDA becomes NENHUM, and anything else becomes CURTIDA. For
        // example, a tap while disliked goes straight to CURTIDA. The buttons are redrawn right
        // after the post is handed to likeManager, without waiting for any result here.
        curtir.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (post.situacaoCurtida == Post.LikeState.CURTIDA) {
                    post.situacaoCurtida = Post.LikeState.NENHUM
                } else {
                    post.situacaoCurtida = Post.LikeState.CURTIDA
                }
                likeManager.likePost(post)
                updateLikeButtons()
            }
        })
        // Mirror of the like toggle: NAO_CURTIDA becomes NENHUM, and NENHUM or CURTIDA becomes
        // NAO_CURTIDA.
        naoCurtir.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (post.situacaoCurtida == Post.LikeState.NAO_CURTIDA) {
                    post.situacaoCurtida = Post.LikeState.NENHUM
                } else {
                    post.situacaoCurtida = Post.LikeState.NAO_CURTIDA
                }
                likeManager.likePost(post)
                updateLikeButtons()
            }
        })
        comentarios.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fragment: ComentariosFragment = ComentariosFragment.newInstance(post.idPost, 0)
                // Setting this fragment as the target is what links the dialog to
                // onComentariosChanged.
                fragment.setTargetFragment(this@PostFragment, 0)
                fragment.show(getFragmentManager(), "postComentarios")
            }
        })

        // Recupera views de denúncia
        blocoCategoriaDenuncia = view.findViewById(R.id.blocoCategoriaDenuncia) as LinearLayout
        tituloDenuncia = view.findViewById(R.id.tituloDenuncia) as TextView
        categoriaDenuncia = view.findViewById(R.id.categoriaDenuncia) as TextView
        corDenuncia = view.findViewById(R.id.corDenuncia)
        blocoLocalizacao = view.findViewById(R.id.blocoLocalizacao) as LinearLayout

        // Atualiza conteúdo do post
        loadArguments()
        return view
    }

    /**
     * The new total is written into the live post, and then the whole post is bound again.
     */
    override fun onComentariosChanged(total: Int, posicao: Int) {
        // Atualiza a contagem de comentários
        post.comentarios = total
        bindPost(post)
    }

    /**
     * The owner menu is shown only when the session user's id equals the post's idUsuario. With no
     * user, idUsuarioAtual is null and the other-user menu appears, unless idUsuario is null too.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val user: User? = Session.getUser(getContext())
        val idUsuarioAtual: Int? = if (user == null) null else user.idUsuario
        if (idUsuarioAtual == post.idUsuario) {
            inflater.inflate(R.menu.post_proprio, menu)
        } else {
            inflater.inflate(R.menu.post_outros, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each menu id is mapped to its action and returns true; any other id is passed to super.
        return when (item.itemId) {
            R.id.reportarAbuso -> {
                reportAbuse()
                true
            }
            R.id.excluir -> {
                deletePost()
                true
            }
            R.id.compartilharPost -> {
                sharePost()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds one HTTP client and one Retrofit instance per fragment, and creates the post, report
     * and like services from them. setHasOptionsMenu makes the framework call onCreateOptionsMenu.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        httpClient = NetworkProvider.instance.createHttpClient(getContext())
        val retrofit: retrofit2.Retrofit = NetworkProvider.instance.createRetrofit(getContext(), httpClient)
        postService = retrofit.create(PostApi::class.java)
        reportService = retrofit.create(ReportApi::class.java)
        likeManager = LikeController(getContext()!!, retrofit.create(LikeApi::class.java))
        setHasOptionsMenu(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancela as requisições pendentes
        httpClient.dispatcher().cancelAll()
        // After destruction the fragment is handed to the application's ref watcher, so it is
        // reported if something still holds it.
        GovernApplication.getRefWatcher(getContext()).watch(this)
    }

    companion object {

        /**
         * The same key is used to write the post in newInstance and to read it in loadArguments.
         */
        private val KEY_POST = "post"

        /**
         * The post is stored as a Serializable in the arguments. Android keeps a fragment's
         * arguments when it recreates the fragment, so loadArguments still finds the post
         * afterwards.
         */
        fun newInstance(post: Post): PostFragment {
            val fragment: PostFragment = PostFragment()
            val args: Bundle = Bundle()
            args.putSerializable(KEY_POST, post)
            fragment.setArguments(args)
            return fragment
        }
    }
}
