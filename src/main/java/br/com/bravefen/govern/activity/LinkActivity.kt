/*
 * Entry point for links into the app. It parses the incoming Intent's URI, and when the link names
 * a post it fetches that post by its hash and opens PostActivity with it. Any other or unreadable
 * link opens MainActivity instead. The activity finishes once it has handed off, but stays open
 * while a failed post load waits on its retry Snackbar.
 */
package br.com.bravefen.govern.activity

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.view.View
import br.com.bravefen.govern.R
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.service.PostApi

class LinkActivity : BaseActivity() {

    private data class LinkInfo(val type:String, val id:String)

    private lateinit var coordinator: CoordinatorLayout
    private lateinit var progresso: View

    private lateinit var postService: PostApi

    private fun loadPost(hash: String) {
        progresso.visibility = View.VISIBLE
        // On failure the progress view stays visible and the activity stays open. The indefinite
        // Snackbar's retry action reloads the same hash.
        postService.getPostByHash(hash).enqueueWithResult { result ->
            when(result) {
                is Result.Success -> {
                    val intent = Intent(this@LinkActivity, PostActivity::class.java)
                    intent.putExtra("post", result.body)
                    startActivity(intent)
                    finish()
                }
                is Result.Failure -> {
                    result.logError()
                    Snackbar.make(coordinator, R.string.erro_carregar_post, Snackbar.LENGTH_INDEFINITE).apply {
                        setAction(R.string.tentar_novamente) { loadPost(hash) }
                    }.show()
                }
            }
        }
    }

    private fun parseLink(): LinkInfo? {
        intent?.data?.let { data  ->
            when(data.scheme) {
                "governapp" -> return data.pathSegments.getOrNull(0)?.let { LinkInfo(data.host, it) }
                "https","http" -> return data.pathSegments.getOrNull(1)?.let { LinkInfo(data.pathSegments[0], it) }
            }
        }
        return null
    }

    private fun initServices() {
        postService = retrofit.create(PostApi::class.java)
    }

    private fun initViews() {
        setContentView(R.layout.activity_link)
        coordinator = findViewById(R.id.coordinator) as CoordinatorLayout
        progresso = findViewById(R.id.progresso)
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initServices()
        initViews()

        val linkInfo = parseLink()
        // initServices and initViews must run first, because loadPost uses postService and
        // progresso.
        if (linkInfo != null && linkInfo.type == "post") {
            loadPost(linkInfo.id)
        } else {
            openMain()
        }
    }
}
