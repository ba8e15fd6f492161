/*
 * Shows a single-choice dialog where the user picks an abuse category for one post or comment,
 * then sends that report to the server. newInstance puts the item type and id into the fragment
 * arguments. onCreate reads them back and builds the Retrofit services, so both are ready before
 * any report is sent. Pressing the positive button calls sendReport, which picks the endpoint by
 * item type and shows a success or error toast.
 */
package br.com.bravefen.govern.abuse

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.Toast
import br.com.bravefen.govern.R
import br.com.bravefen.govern.politico.ReportCategory
import br.com.bravefen.govern.politico.ContentType
import br.com.bravefen.govern.network.NetworkProvider
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.model.CategoriaAbuso
import br.com.bravefen.govern.service.CommentApi
import br.com.bravefen.govern.service.PostApi
import okhttp3.OkHttpClient

class ReportAbuseDialog : DialogFragment() {

    private lateinit var tipoItem: ContentType
    private var idItem: Int = 0

    private lateinit var httpClient: OkHttpClient
    private lateinit var postService: PostApi
    private lateinit var comentarioService: CommentApi

    companion object {
        val tipoItemKey = "tipoItem"
        val idItemKey = "idItem"

        /**
         * The values go into the arguments bundle, not into fields, so the framework restores them
         * when it recreates the fragment.
         */
        fun newInstance(tipoItem: ContentType, idItem: Int): ReportAbuseDialog {
            val fragment = ReportAbuseDialog()
            val params = Bundle()
            params.putSerializable(tipoItemKey, tipoItem)
            params.putInt(idItemKey, idItem)
            fragment.arguments = params
            return fragment
        }
    }

    private fun sendReport(reportCategory: ReportCategory) {
        // If the fragment is detached, nothing is sent. The context is taken before enqueueing so
        // the asynchronous callback can still show its toast.
        val ctx = context ?: return
        val categoria = CategoriaAbuso(reportCategory)
        // Exhaustive over ContentType, so a new item type needs its own report call here.
        val call = when (tipoItem) {
            ContentType.POST -> postService.reportPostAbuse(idItem, categoria)
            ContentType.COMENTARIO -> comentarioService.reportCommentAbuse(idItem, categoria)
        }

        call.enqueueWithResult {
            when (it) {
                is Result.Success -> {
                    Toast.makeText(ctx, R.string.abuso_reportado, Toast.LENGTH_LONG).show()
                }
                is Result.Failure -> {
                    it.logError()
                    Toast.makeText(ctx, R.string.erro_reportar_abuso, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun loadArguments() {
        // Throws if the fragment was created without newInstance, because arguments would then be
        // null.
        val params = arguments!!
        tipoItem = params.getSerializable(tipoItemKey) as ContentType
        idItem = params.getInt(idItemKey)
    }

    private fun createServices() {
        httpClient = NetworkProvider.instance.createHttpClient(context)
        val retrofit = NetworkProvider.instance.createRetrofit(context, httpClient)
        postService = retrofit.create(PostApi::class.java)
        comentarioService = retrofit.create(CommentApi::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This order matters: tipoItem is lateinit, and sendReport reads it, so the arguments must
        // be loaded before the services are used.
        loadArguments()
        createServices()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Both dialog listeners share this variable. It stays null until a row is tapped.
        var selectedItem: ReportCategory? = null
        val reportCategories = ReportCategory.values()
        // The names keep the order of values(), so the index which from the list maps straight
        // back to reportCategories.
        val reportCategoryNames = reportCategories
                .map { it.descricao }.toTypedArray()

        var reportButton: Button? = null
        val reportDialog = AlertDialog.Builder(context!!)
                .setTitle(R.string.reportar_abuso)
                .setSingleChoiceItems(reportCategoryNames, -1) { _, which ->
                    selectedItem = reportCategories[which]
                    reportButton?.isEnabled = true
                }
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.reportar) { _, _ -> selectedItem?.let { sendReport(it) } }
                .create()

        // The report button stays disabled until a category is chosen
        reportDialog.setOnShowListener {
            // getButton returns the button only after the dialog is shown, so this lookup runs in
            // the show listener.
            reportButton = reportDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            reportButton?.isEnabled = false
        }

        return reportDialog
    }
}
