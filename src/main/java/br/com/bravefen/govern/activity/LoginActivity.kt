/*
 * Signs the user in with Facebook or Google and then hands the session to the rest of the app.
 * Each path first gets a provider token and exchanges a credential with Firebase. Only after
 * Firebase succeeds is the app's own backend called through LoginApi. A successful backend login
 * saves the session token and user. It then opens EscolherCidadeVotacaoActivity when the user has
 * no city, or fetches the user's location before opening MainActivity. The progress view appears
 * on a button tap and stays visible through the whole chain. It is hidden on cancel, or by
 * showErrorToast on any failure.
 */
package br.com.bravefen.govern.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import br.com.bravefen.govern.R
import br.com.bravefen.govern.model.AuthorizationData
import br.com.bravefen.govern.model.Sessao
import br.com.bravefen.govern.network.NetworkProvider
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.Session
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.service.LoginApi
import br.com.bravefen.govern.service.UserApi
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

class LoginActivity : BaseActivity() {
    private lateinit var firebaseAuth: FirebaseAuth
    private lateinit var callbackManager: CallbackManager
    private lateinit var googleApiClient: GoogleApiClient
    private lateinit var progresso: View
    private lateinit var loginService: LoginApi

    private enum class Provider {
        FACEBOOK, GOOGLE
    }

    /**
     * Wraps the provider token in AuthorizationData and picks the backend endpoint that matches
     * the provider. A failed response is logged and shown as a toast, which also hides the
     * progress view; success continues in saveLoginAndNavigate.
     */
    private fun performLogin(provider: Provider, token: String) {
        val request = AuthorizationData(token)
        val call = when (provider) {
            Provider.FACEBOOK -> loginService.loginWithFacebook(request)
            Provider.GOOGLE -> loginService.loginWithGoogle(request)
            else -> throw IllegalArgumentException("Provider desconhecido: $provider")
        }

        call.enqueueWithResult { response ->
            when (response) {
                is Result.Success -> saveLoginAndNavigate(response.body)
                is Result.Failure -> {
                    response.logError()
                    showErrorToast(R.string.erro_login)
                }
            }
        }
    }

    private fun handleFacebookLogin(loginResult: LoginResult) {
        // For Facebook the same access token goes to Firebase and to the backend.
        val token = loginResult.accessToken.token
        val credential = FacebookAuthProvider.getCredential(token)
        signInWithCredential(credential, Provider.FACEBOOK, token)
    }

    private fun handleGoogleAccount(account: GoogleSignInAccount) {
        // Firebase gets the Google ID token, while the backend gets the server auth code instead,
        // so the two calls receive different tokens.
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)
        val serverAuthCode = account.serverAuthCode!!
        signInWithCredential(credential, Provider.GOOGLE, serverAuthCode)
    }

    private fun signInWithCredential(credential: AuthCredential, provider: Provider, token: String) {
        // The listener is scoped to this activity, and the backend login runs only after Firebase
        // sign-in succeeds.
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        performLogin(provider, token)
                    } else {
                        showErrorToast(R.string.erro_login)
                    }
                }

    }

    private fun saveLoginAndNavigate(sessao: Sessao) {
        // The token and user are stored before either navigation branch runs. Finishing after
        // startActivity removes the login screen from the back stack.
        Session.saveToken(applicationContext, sessao.authToken)
        Session.saveUser(applicationContext, sessao.usuario)

        if (sessao.usuario.idCidade == null) {
            startActivity(Intent(this, EscolherCidadeVotacaoActivity::class.java))
            finish()
        } else {
            fetchUserData()
        }
    }

    private fun showProgress() {
        progresso.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progresso.visibility = View.GONE
    }

    private fun showErrorToast(messageRes: Int) {
        // Every error path goes through here, so the spinner is always cleared before the message
        // appears.
        hideProgress()
        Toast.makeText(this, getString(messageRes), Toast.LENGTH_LONG).show()
    }

    private fun initServices() {
        loginService = retrofit.create(LoginApi::class.java)
        firebaseAuth = FirebaseAuth.getInstance()

        callbackManager = CallbackManager.Factory.create()

        // Cancelling only hides the progress view with no message. Success keeps it visible while
        // the Firebase and backend calls run.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onCancel() {
                hideProgress()
            }

            override fun onSuccess(loginResult: LoginResult) {
                handleFacebookLogin(loginResult)
            }

            override fun onError(exception: FacebookException) {
                showErrorToast(R.string.erro_login)
            }
        })

        // The same server client id is used for both the ID token and the server auth code,
        // because handleGoogleAccount needs each of them.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.server_client_id))
                .requestServerAuthCode(getString(R.string.server_client_id))
                .build()

        googleApiClient = GoogleApiClient.Builder(this)
                .enableAutoManage(this, null)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .build()
    }

    private fun initViews() {
        setContentView(R.layout.activity_login)

        (findViewById(R.id.entrar_facebook) as ImageButton)
                .setOnClickListener {
                    showProgress()
                    LoginManager.getInstance().logInWithReadPermissions(this, scopes)
                }

        (findViewById(R.id.entrar_google) as ImageButton)
                .setOnClickListener {
                    showProgress()
                    // Signing out first clears the previously chosen account, so the picker is
                    // offered again instead of silently reusing it.
                    Auth.GoogleSignInApi.signOut(googleApiClient)
                    startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), requestCode)
                }

        progresso = findViewById(R.id.progresso)
    }

    private fun fetchUserData() {
        // Builds a separate client and Retrofit from NetworkProvider rather than reusing
        // loginService. The returned location is stored as the user's city before MainActivity
        // opens.
        val client = NetworkProvider.instance.createHttpClient(this)
        NetworkProvider.instance.createRetrofit(this, client)
                .create(UserApi::class.java)
                .location
                .enqueueWithResult { response ->
                    when (response) {
                        is Result.Success -> {
                            Session.saveUserCity(applicationContext, response.body)
                            startActivity(Intent(this, MainActivity::class.java))
                            finish()
                        }
                        is Result.Failure -> {
                            response.logError()
                            showErrorToast(R.string.erro_login)
                        }
                    }
                }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The Facebook SDK returns true when the result belongs to it, so it must see every result
        // before the Google check.
        if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
            return
        }

        // The qualifier is needed because the parameter of the same name shadows the companion
        // field.
        if (requestCode == Companion.requestCode) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            // Success continues with the account. A user cancel just hides the progress view, and
            // any other status shows the error toast.
            if (result.isSuccess) {
                val account = result.signInAccount
                handleGoogleAccount(account!!)
            } else if (result.status.isCanceled) {
                hideProgress()
            } else {
                showErrorToast(R.string.erro_login)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Services are created before the layout, so the buttons wired in initViews find
        // callbackManager and googleApiClient ready.
        initServices()
        initViews()
    }

    companion object {
        private var requestCode = 1
        private val scopes = listOf("email")
    }

}
