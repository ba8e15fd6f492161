/*
 * Shows a "more options" screen: a profile card for the stored user and city, links to other
 * activities, contact details from Firebase Remote Config, and logout. onCreate sets up remote
 * config and loads the user and city from Session. onCreateView inflates the layout, binds the
 * card's views, wires the click handlers and fills the contact lines, and onViewCreated then fills
 * the card. Changing the city first asks for confirmation, then opens a picker for a result;
 * onActivityResult stores the returned city and refills the card. Every method that reads the
 * lateinit user or city first checks that it is initialized.
 */
package br.com.bravefen.govern.abuse

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.activity.EscolherCidadeVotacaoActivity
import br.com.bravefen.govern.activity.IntroActivity
import br.com.bravefen.govern.activity.PerfilUsuarioActivity
import br.com.bravefen.govern.activity.QuemSomosActivity
import br.com.bravefen.govern.activity.SplashScreenActivity
import br.com.bravefen.govern.activity.TermoUsoActivity
import br.com.bravefen.govern.fragment.BaseFragment
import br.com.bravefen.govern.politico.City
import br.com.bravefen.govern.politico.User
import br.com.bravefen.govern.network.AppDefaults
import br.com.bravefen.govern.network.RemoteConfigKeys
import br.com.bravefen.govern.network.Session
import br.com.bravefen.govern.network.ShareHelper
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class MaisOpcoesFragment : BaseFragment() {
    /**
     * Assigned in onCreate and read in onCreateView, which the fragment lifecycle always runs
     * after onCreate.
     */
    private lateinit var remoteConfig: FirebaseRemoteConfig

    companion object {
        /**
         * Tags the city-picker launch so onActivityResult can tell its result apart and pass other
         * codes to super.
         */
        private val requestCode = 1
    }

    /**
     * Defaults are set before anything is read, so getString returns the AppDefaults values until
     * a fetch is activated.
     */
    private fun initRemoteConfig() {
        val configSettings = FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build()
        remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setConfigSettings(configSettings)
        remoteConfig.setDefaults(AppDefaults.getDefaults())

        // The fetch is asynchronous and activateFetched runs when it completes, whether or not it
        // succeeded. Values it brings in only reach views created after that point.
        remoteConfig.fetch().addOnCompleteListener {
            remoteConfig.activateFetched()
        }
    }

    /**
     * Stays uninitialized when Session holds no user, which is why every reader checks
     * isInitialized first.
     */
    private lateinit var usuario: User

    /**
     * Set from Session only when a user exists, or later from the city picker's result.
     */
    private lateinit var cidade: City

    private lateinit var avatar: SimpleDraweeView

    private lateinit var perfilVerificado: ImageView

    private lateinit var nomeUsuario: TextView

    private lateinit var email: TextView

    private lateinit var textCidade: TextView

    /**
     * Without a stored user the card stays empty, and without a stored city its city line does.
     */
    private fun populateProfile() {
        if (!::usuario.isInitialized) return
        avatar.setImageURI(usuario.urlFoto)

        perfilVerificado.visibility = if (usuario.isVerificado) View.VISIBLE else View.GONE

        nomeUsuario.text = usuario.nomeUsuario
        email.text = usuario.email
        if (::cidade.isInitialized) textCidade.text = cidade.nomeCidade
    }

    private fun openProfile() {
        // With no stored user, tapping the profile row does nothing.
        if (!::usuario.isInitialized) return
        Intent(context, PerfilUsuarioActivity::class.java).let {
            it.putExtra("idUsuario", usuario.idUsuario)
            startActivity(it)
        }
    }

    private fun confirmCityChange() {
        // context!! throws if the fragment is no longer attached when this runs.
        val dialog = AlertDialog.Builder(context!!).setTitle(R.string.alterar_cidade)
                .setMessage(R.string.confirmacao_alterar_cidade)
                .setNegativeButton(R.string.nao, null)
                .setPositiveButton(R.string.sim, { _, _ ->
                    Intent(context, EscolherCidadeVotacaoActivity::class.java).let {
                        it.putExtra("returnCidade", true)
                        // Started from the fragment, so the result is delivered to this fragment's
                        // onActivityResult.
                        startActivityForResult(it, requestCode)
                    }
                })
                .create()

        // The text color is set on show because an AppCompat dialog's buttons are only available
        // once it is shown.
        dialog.setOnShowListener({
            val color = ContextCompat.getColor(context!!, R.color.buttonRed)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color)
        })
        dialog.show()
    }

    private fun openTerms() {
        Intent(context, TermoUsoActivity::class.java).let {
            // Passing true under readOnlyKey opens the terms for viewing.
            it.putExtra(TermoUsoActivity.readOnlyKey, true)
            startActivity(it)
        }
    }

    private fun openAbout() {
        startActivity(Intent(context, QuemSomosActivity::class.java))
    }

    private fun openIntro() {
        startActivity(Intent(context, IntroActivity::class.java))
    }

    private fun shareApp() {
        startActivity(ShareHelper.createShareAppIntent(context))
    }

    private fun logout() {
        // If the fragment is detached nothing happens. Otherwise the session is cleared, the
        // splash screen starts, and the host activity finishes so Back cannot return to it.
        activity?.let {
            Session.logout(it.applicationContext)
            startActivity(Intent(it, SplashScreenActivity::class.java))
            it.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_mais_opcoes, container, false)

        (view.findViewById(R.id.editarPerfil) as RelativeLayout).setOnClickListener { openProfile() }

        avatar = view.findViewById(R.id.avatar) as SimpleDraweeView
        perfilVerificado = view.findViewById(R.id.perfilVerificado) as ImageView
        nomeUsuario = view.findViewById(R.id.nomeUsuario) as TextView
        email = view.findViewById(R.id.email) as TextView
        (view.findViewById(R.id.trocarCidade) as RelativeLayout).setOnClickListener { confirmCityChange() }
        textCidade = view.findViewById(R.id.cidade) as TextView
        (view.findViewById(R.id.quemSomos) as FrameLayout).setOnClickListener { openAbout() }
        (view.findViewById(R.id.primeirosPassos) as FrameLayout).setOnClickListener { openIntro() }
        (view.findViewById(R.id.verTermosUso) as FrameLayout).setOnClickListener { openTerms() }
        (view.findViewById(R.id.compartilharApp) as FrameLayout).setOnClickListener { shareApp() }
        (view.findViewById(R.id.telefoneContato) as TextView).text = remoteConfig.getString(RemoteConfigKeys.instance.getContactPhoneKey())
        (view.findViewById(R.id.emailContato) as TextView).text = remoteConfig.getString(RemoteConfigKeys.instance.getContactEmailKey())
        (view.findViewById(R.id.sair) as FrameLayout).setOnClickListener { logout() }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView has bound the views, with usuario and cidade as onCreate found
        // them.
        populateProfile()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MaisOpcoesFragment.requestCode) {
            // A cancelled picker, or one that returns no data, leaves cidade and the card
            // unchanged.
            if (resultCode == Activity.RESULT_OK && data != null) {
                cidade = data.getSerializableExtra("cidade") as City

                // If no user is stored, populateProfile returns early, so the new city is kept but
                // not shown.
                populateProfile()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun hasFab() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initRemoteConfig()

        // The stored user and city, when there are, must be set before the view is populated,
        // since populateProfile reads them.
        Session.getUser(context)?.let {
            usuario = it

            // The city is only looked up when a user exists. With no user, cidade stays unset
            // until a picker result arrives.
            Session.getUserCity(context)?.let {
                cidade = it
            }
        }
    }
}
