/*
 * Shows a terms-of-use document in a WebView and, unless the screen is opened read-only, lets the
 * user accept it. onCreate reads the read-only flag, creates the API service and builds the views.
 * It then either takes the terms from an intent extra or fetches the current ones from the server,
 * and both paths end in onTermosLoaded. In read-only mode the continue button only closes the
 * screen. Otherwise it posts acceptance of the loaded terms and, on success, opens MainActivity
 * and finishes.
 */
package br.com.bravefen.govern.activity

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import br.com.bravefen.govern.R
import br.com.bravefen.govern.model.TermoUso
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.service.TermsApi

class TermoUsoActivity : BaseActivity() {
    /**
     * Set from the intent in onCreate before initViews, which reads it to decide whether the agree
     * checkbox and up navigation appear.
     */
    private var readOnly = false
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var webView: WebView
    private lateinit var loader: View
    /**
     * Holds the terms being shown, assigned either from the intent extra or from the fetch
     * response; its id is what acceptTerms sends.
     */
    private lateinit var termoUso: TermoUso
    private lateinit var termoUsoService: TermsApi

    private fun acceptTerms() {
        if (readOnly) {
            finish()
        } else {
            loader.visibility = View.VISIBLE
            // The loader stays visible while the request runs; on failure it is hidden again so
            // the user can press continue to retry.
            termoUsoService.acceptTerms(termoUso.idTermoUso).enqueueWithResult { response ->
                when (response) {
                    is Result.Success -> {
                        onAccepted()
                    }
                    is Result.Failure -> {
                        response.logError()
                        Toast.makeText(this, R.string.erro_termos_uso, Toast.LENGTH_LONG).show()
                        loader.visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun fetchTermos() {
        loader.visibility = View.VISIBLE
        termoUsoService.getCurrentTerms().enqueueWithResult { response ->
            when (response) {
                is Result.Success -> {
                    termoUso = response.body
                    onTermosLoaded()
                }
                is Result.Failure -> {
                    response.logError()
                    val snackbar = Snackbar.make(coordinatorLayout, R.string.erro_termos_uso, Snackbar.LENGTH_INDEFINITE)
                    // The retry action calls fetchTermos again, which re-shows the loader and
                    // issues a new request; the indefinite snackbar stays until it is dismissed.
                    snackbar.setAction(R.string.tentar_novamente) { fetchTermos() }
                    snackbar.show()
                }
            }
        }
    }

    private fun initServices() {
        termoUsoService = retrofit.create(TermsApi::class.java)
    }

    private fun initViews() {
        setContentView(R.layout.activity_termo_uso)
        coordinatorLayout = findViewById(R.id.coordinator) as CoordinatorLayout
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        if (readOnly) {
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        webView = findViewById(R.id.termosUso) as WebView
        val concordoCheckBox = findViewById(R.id.concordo) as CheckBox
        val continuarButton = findViewById(R.id.continuar) as Button
        concordoCheckBox.visibility = if (readOnly) View.GONE else View.VISIBLE
        concordoCheckBox.setOnCheckedChangeListener { _, isChecked -> continuarButton.isEnabled = isChecked }
        // In read-only mode the button is enabled from the start and the checkbox is hidden, so
        // pressing it just closes the screen; otherwise it starts disabled and the checkbox
        // listener enables it only while the box is checked.
        continuarButton.isEnabled = readOnly
        continuarButton.setOnClickListener {
            acceptTerms()
        }
        loader = findViewById(R.id.progresso)
    }

    private fun onAccepted() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun onTermosLoaded() {
        // The HTML is handed over as it is, not as a URL-encoded string, and decoded as UTF-8.
        webView.loadDataWithBaseURL(null, termoUso.conteudo, "text/html", "UTF-8", null)
        loader.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to false, so without the extra the screen asks for acceptance.
        readOnly = intent.getBooleanExtra(readOnlyKey, false)
        initServices()
        initViews()
        // A caller that already has the terms passes them as a Serializable under termoUsoKey,
        // which skips the network request.
        if (intent.hasExtra(termoUsoKey)) {
            termoUso = intent.getSerializableExtra(termoUsoKey) as TermoUso
            onTermosLoaded()
        } else {
            fetchTermos()
        }
    }

    companion object {
        val termoUsoKey = "termoUso"
        val readOnlyKey = "somenteLeitura"
    }
}
