/*
 * Hosts five tab fragments behind a bottom navigation bar, swapping the selected one into
 * R.id.content. A single floating action button takes its icon and action from whichever fragment
 * is shown. On creation the activity builds one HTTP client and two services from it. It then
 * checks for pending terms of use, which may send the user to TermoUsoActivity, and uploads the
 * Firebase instance token. The call order in onCreate matters: views and fragments must exist
 * before switchFragment touches fab and appbar. The services must also exist before the two
 * network loads. All calls on the shared client are cancelled when the activity is destroyed.
 */
package br.com.bravefen.govern.activity

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Toast
import br.com.bravefen.govern.R
import br.com.bravefen.govern.abuse.DenunciasFragment
import br.com.bravefen.govern.abuse.FeedFragment
import br.com.bravefen.govern.abuse.MaisOpcoesFragment
import br.com.bravefen.govern.abuse.PeopleFragment
import br.com.bravefen.govern.abuse.PoliticosFragment
import br.com.bravefen.govern.fragment.BaseFragment
import br.com.bravefen.govern.model.Token
import br.com.bravefen.govern.network.NetworkProvider
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.service.TermsApi
import br.com.bravefen.govern.service.UserApi
import com.google.firebase.iid.FirebaseInstanceId
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import okhttp3.OkHttpClient

class MainActivity : AppCompatActivity() {
    private lateinit var feedFragment: FeedFragment
    private lateinit var politicosFragment: PoliticosFragment
    private lateinit var pessoasFragment: PeopleFragment
    private lateinit var denunciaFragment: DenunciasFragment
    private lateinit var maisOpcoesFragment: MaisOpcoesFragment

    private lateinit var fab: FloatingActionButton
    private lateinit var appbar: AppBarLayout

    private lateinit var httpClient: OkHttpClient
    private lateinit var termoUsoService: TermsApi
    private lateinit var usuarioService: UserApi

    /**
     * Replace rather than add keeps only one tab fragment in the container. The app bar is
     * re-expanded so a toolbar collapsed by the previous tab does not carry over.
     */
    private fun switchFragment(fragment: BaseFragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.content, fragment)
        fragmentTransaction.commit()

        updateFab(fragment)
        appbar.setExpanded(true)
    }

    private fun updateFab(fragment: BaseFragment) {
        if (fragment.hasFab()) {
            fab.setImageResource(fragment.fabIcon)
            fab.setOnClickListener { fragment.onFabClick() }
            fab.show()
        } else {
            // Clearing the listener when hiding stops a previous fragment's action from firing on
            // a hidden button.
            fab.setOnClickListener(null)
            fab.hide()
        }
    }

    private fun initHttpClient() {
        // One client backs both services and is kept in a field so onDestroy can cancel its calls.
        httpClient = NetworkProvider.instance.createHttpClient(this)
        val retrofit = NetworkProvider.instance.createRetrofit(this, httpClient)

        termoUsoService = retrofit.create(TermsApi::class.java)
        usuarioService = retrofit.create(UserApi::class.java)
    }

    private fun initViews() {
        setContentView(R.layout.activity_main)
        appbar = findViewById(R.id.appbar) as AppBarLayout
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        // The action bar is non-null here because it was set on the previous line.
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        fab = findViewById(R.id.fab) as FloatingActionButton
        val navigationView = findViewById(R.id.navigation) as BottomNavigationViewEx
        navigationView.enableAnimation(false)
        navigationView.enableShiftingMode(false)
        // Returning true marks the tapped item as selected. An unknown id hides the button and
        // returns false, leaving the selection unchanged.
        navigationView.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.feed -> {
                    switchFragment(feedFragment)
                    return@setOnNavigationItemSelectedListener true
                }

                R.id.denuncias -> {
                    switchFragment(denunciaFragment)
                    return@setOnNavigationItemSelectedListener true
                }

                R.id.pessoas -> {
                    switchFragment(pessoasFragment)
                    return@setOnNavigationItemSelectedListener true
                }

                R.id.politicos -> {
                    switchFragment(politicosFragment)
                    return@setOnNavigationItemSelectedListener true
                }

                R.id.mais_opcoes -> {
                    switchFragment(maisOpcoesFragment)
                    return@setOnNavigationItemSelectedListener true
                }
                else -> {
                    fab.visibility = View.GONE
                    return@setOnNavigationItemSelectedListener false
                }
            }
        }
    }

    private fun initFragments() {
        // Fresh instances are made on every creation. After a restore, the fragment manager keeps
        // showing the restored fragment, and these new ones are used only on later tab switches.
        feedFragment = FeedFragment()
        denunciaFragment = DenunciasFragment()
        pessoasFragment = PeopleFragment()
        maisOpcoesFragment = MaisOpcoesFragment()
        politicosFragment = PoliticosFragment()
    }

    private fun loadTermoUso() {
        termoUsoService.currentTerms.enqueueWithResult { response ->
            when (response) {
                is Result.Success -> {
                    val termos = response.body
                    // Only pending terms cause navigation, which finishes this activity; when
                    // nothing is pending the response is ignored.
                    if (termos.termoPendente) {
                        val intent = Intent(this, TermoUsoActivity::class.java)
                        intent.putExtra(TermoUsoActivity.termoUsoKey, termos)
                        startActivity(intent)
                        finish()
                    }
                }
                is Result.Failure -> {
                    response.logError()
                    Toast.makeText(this, R.string.erro_termos_uso, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun loadUsuario() {
        // With no Firebase token available yet, the update is skipped entirely.
        val token = FirebaseInstanceId.getInstance().token ?: return

        // Success needs no handling, and failure is only logged, so the user sees nothing either
        // way.
        usuarioService.updateFirebaseToken(Token(token)).enqueueWithResult { response ->
            when (response) {
                is Result.Success -> { }
                is Result.Failure -> response.logError()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initHttpClient()
        initViews()
        initFragments()
        // On a fresh start the feed tab is shown. On recreation the manager has already restored
        // the content fragment, so only the button is synced to it.
        if (savedInstanceState == null) {
            switchFragment(feedFragment)
        } else {
            // The cast assumes the restored fragment is a BaseFragment, which every fragment passed
            // to switchFragment is.
            updateFab(supportFragmentManager.findFragmentById(R.id.content) as BaseFragment)
        }

        loadTermoUso()
        loadUsuario()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every queued and running call made through this activity's client.
        httpClient.dispatcher().cancelAll()
    }
}
