/*
 * Shows one post's comments in a full-screen dialog and lets the user add a comment or delete one
 * through the adapter's callback. onAttach finds the listener, onCreate builds the OkHttpClient,
 * the CommentApi on top of it and the loader, and onCreateView builds the views and starts the
 * first load. Every response callback writes into those views. onPause cancels all calls on the
 * client, records whether the list still needs loading, and reports the adapter's item count with
 * the position argument to the listener.
 */
package br.com.bravefen.govern.abuse

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import br.com.bravefen.govern.GovernApplication
import br.com.bravefen.govern.R
import br.com.bravefen.govern.adapter.ComentarioAdapter
import br.com.bravefen.govern.politico.Comment
import br.com.bravefen.govern.network.NetworkProvider
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.model.Texto
import br.com.bravefen.govern.service.CommentApi
import br.com.bravefen.govern.service.Refreshable
import okhttp3.OkHttpClient

class ComentariosFragment : DialogFragment() {
    /**
     * Kept so that onPause can cancel, through its dispatcher, every call the service queued on
     * this client.
     */
    private lateinit var httpClient: OkHttpClient

    private lateinit var comentariosService: CommentApi

    private lateinit var comentariosLoader: Refreshable

    /**
     * Builds the arguments bundle. The post id is read in onCreate, and the position is read only
     * in onPause, where it is passed back to the listener unchanged.
     */
    companion object Factory {
        private const val POST_ID_KEY = "idPost"
        private const val POSICAO_KEY = "posicao"

        private fun postIdKey(): String {
            return POST_ID_KEY
        }

        private fun posicaoKey(): String {
            return POSICAO_KEY
        }

        /**
         * For example, newInstance(42, 3) stores idPost=42 and posicao=3 in the fragment's
         * arguments.
         */
        fun newInstance(postId: Int, posicao: Int): ComentariosFragment {
            val comentarios = ComentariosFragment()
            val args = Bundle()
            args.putInt(postIdKey(), postId)
            args.putInt(posicaoKey(), posicao)
            comentarios.arguments = args
            return comentarios
        }
    }

    /**
     * Stays 0 when the fragment has no arguments, so the requests then use post id 0.
     */
    private var postId: Int = 0

    /**
     * Set when onPause cancels the requests before the list was shown, so onResume loads it again.
     */
    private var recarregar = false

    interface ComentariosListener {
        fun onComentariosChanged(itemCount: Int, posicao: Int)
    }

    private lateinit var comentariosListener: ComentariosListener
    private lateinit var comentariosAdapter: ComentarioAdapter
    private lateinit var novoComentario: EditText
    private lateinit var comentar: ImageButton
    private lateinit var progressBar: ProgressBar

    private lateinit var comentarios: RecyclerView

    /**
     * The target fragment wins over the host context. A null target fails the type check and falls
     * through to the context, and the fragment cannot attach if neither one implements the
     * listener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        targetFragment.let {
            comentariosListener = if (it is ComentariosListener) {
                it
            } else if (context is ComentariosListener) {
                context
            } else {
                throw IllegalStateException("Target or context fragment must implement ComentariosListener")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            postId = arguments!!.getInt(postIdKey())
        }
        // The context is only non-null once attached, so this must run after onAttach.
        httpClient = NetworkProvider.instance.createHttpClient(context!!)
        comentariosService = NetworkProvider.instance.createRetrofit(context!!, httpClient).create(CommentApi::class.java)
        comentariosLoader = ComentariosLoader()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_comentarios, container, false)

        val toolbar = view.findViewById(R.id.toolbar) as Toolbar
        toolbar.setTitle(R.string.comentarios)
        toolbar.setNavigationIcon(R.drawable.ic_close_white)
        toolbar.setNavigationOnClickListener { dismiss() }

        // Configura RecyclerView
        comentarios = view.findViewById(R.id.comentarios) as RecyclerView
        // Replaces the loader made in onCreate. Either instance reads postId, the service and the
        // views from this fragment at call time.
        comentariosLoader = ComentariosLoader()
        comentariosAdapter = ComentarioAdapter(context!!, fragmentManager!!, this::excluiComentario)
        comentarios.setHasFixedSize(true)
        comentarios.layoutManager = LinearLayoutManager(context)
        comentarios.adapter = comentariosAdapter

        novoComentario = view.findViewById(R.id.novoComentario) as EditText
        comentar = view.findViewById(R.id.comentar) as ImageButton
        comentar.setOnClickListener { enviarComentario() }
        progressBar = view.findViewById(R.id.progressBar) as ProgressBar

        // Starts the first load. The progress bar stays up and the list stays hidden until a load
        // succeeds.
        with(comentariosLoader) {
            refresh()
        }

        return view
    }

    /**
     * The row is removed from the adapter only after the server confirms. On failure the list is
     * left as it was.
     */
    private fun excluiComentario(comentario: Comment) {
        val comentarioCall = comentariosService.deleteComment(comentario.idPostComentario)
        comentarioCall.enqueueWithResult {
            when (it) {
                is Result.Success -> {
                    comentariosAdapter.removeComentario(comentario)
                    Toast.makeText(context, R.string.comentario_excluido, Toast.LENGTH_LONG).show()
                }
                is Result.Failure -> {
                    Toast.makeText(context, R.string.erro_excluir_comentario, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun enviarComentario() {
        // Surrounding blanks are trimmed, so input of only spaces becomes empty and nothing is
        // sent.
        val texto: String = novoComentario.text.trim().toString()
        if (texto.isNotEmpty()) {
            // The field and button stay disabled while the request is pending, so a second tap
            // cannot post the same text again. Both result branches turn them back on.
            with(novoComentario) {
                isEnabled = false
            }
            with(comentar) {
                isEnabled = false
            }
            val texto = Texto(texto)
            comentariosService.postComment(postId, texto).enqueueWithResult {
                when (it) {
                    is Result.Success -> {
                        novoComentario.text.clear()
                        with(novoComentario) {
                            isEnabled = true
                        }
                        with(comentar) {
                            isEnabled = true
                        }
                        // The adapter gets the comment the server returned, not the locally typed
                        // text.
                        comentariosAdapter.addComentario(it.body)
                        // Scrolls to the last index: with 5 items this is position 4.
                        comentarios.scrollToPosition(comentariosAdapter.itemCount - 1)
                    }
                    is Result.Failure -> {
                        it.logError()
                        Toast.makeText(context, R.string.erro_salvar_comentario, Toast.LENGTH_LONG).show()
                        with(novoComentario) {
                            isEnabled = true
                        }
                        with(comentar) {
                            isEnabled = true
                        }
                    }
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The user cannot dismiss the dialog by tapping outside it, only through the toolbar's
        // close icon.
        dialog.setCanceledOnTouchOutside(false)
        // The window feature has to be requested before the dialog's content is set, which is why
        // it is done here on the new dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        // dialog is null when the fragment is not being shown as a dialog, and then the layout is
        // skipped.
        if (dialog != null) {
            dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onResume() {
        super.onResume()
        // Only retries the load when the last pause happened before a load had succeeded.
        if (recarregar) comentariosLoader.refresh()
    }

    override fun onPause() {
        super.onPause()

        // Cancela as requisições pendentes
        httpClient.dispatcher().cancelAll()
        // The list only becomes visible on a successful load, so true here means the comments
        // never arrived.
        recarregar = comentarios.visibility != View.VISIBLE
        // Runs on every pause. With 7 comments and posicao 2 it calls onComentariosChanged(7, 2).
        // Without arguments, the !! throws.
        comentariosListener.onComentariosChanged(comentariosAdapter.itemCount, arguments!!.getInt(posicaoKey()))
    }

    override fun onDestroy() {
        super.onDestroy()
        GovernApplication.getRefWatcher(context).watch(this)
    }

    /**
     * Holds no state of its own. On success it replaces the adapter's contents with a mutable copy
     * of the response and swaps the progress bar for the list. On failure it logs and toasts but
     * leaves the progress bar showing, so the next pause sets recarregar and the following resume
     * tries again.
     */
    private inner class ComentariosLoader : Refreshable {
        override fun refresh() {
            comentariosService.getComments(postId).enqueueWithResult {
                when (it) {
                    is Result.Success -> {
                        comentariosAdapter.setComentarios(it.body.toMutableList())
                        with(progressBar) {
                            visibility = View.GONE
                        }
                        with(comentarios) {
                            visibility = View.VISIBLE
                        }
                    }
                    is Result.Failure -> {
                        it.logError()
                        Toast.makeText(context, R.string.erro_carregar_comentarios, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
