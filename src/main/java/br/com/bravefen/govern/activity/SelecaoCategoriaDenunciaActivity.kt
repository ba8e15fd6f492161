/*
 * Lets the user pick a report category from a three-column grid and returns it to the caller.
 * onCreate builds the ReportApi service, sets up the views, then fetches the categories. The
 * adapter is created only once they arrive, so the grid stays empty until then. Tapping a category
 * puts it in the result intent under extraKey() and closes the screen with RESULT_OK.
 */
package br.com.bravefen.govern.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import br.com.bravefen.govern.R
import br.com.bravefen.govern.adapter.CategoriaAdapter
import br.com.bravefen.govern.model.CategoriaDenuncia
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.service.ReportApi

class SelecaoCategoriaDenunciaActivity : BaseActivity() {

    // === Extras ===

    companion object {
        /**
         * The caller reads the chosen CategoriaDenuncia from the result intent under this key.
         */
        fun extraKey() = "categoriaDenuncia"
    }

    // === Estado ===

    private lateinit var denunciaService: ReportApi

    // === Views ===

    private lateinit var coordinator: CoordinatorLayout
    private lateinit var categoriasDenuncia: RecyclerView
    private lateinit var progresso: View

    // === Inicialização ===

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Serviços e views
        initServices()
        initViews()

        // metodos complementares
        loadCategorias()
    }

    private fun initServices() {
        // Es serviços
        denunciaService = retrofit.create(ReportApi::class.java)
    }

    private fun initViews() {
        // xml
        setContentView(R.layout.selecao_categoria_denuncia_activity)

        // a barra de ferramentas
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        supportActionBar?.setTitle(getString(R.string.categoria_denuncia))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // o coordinador
        coordinator = findViewById(R.id.coordinator) as CoordinatorLayout

        // o recuicle view
        categoriasDenuncia = findViewById(R.id.categoriasDenuncia) as RecyclerView
        categoriasDenuncia.setHasFixedSize(true)
        // Three columns, scrolling vertically, not reversed.
        categoriasDenuncia.setLayoutManager(GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false))

        // o progresso
        progresso = findViewById(R.id.progresso)
    }

    // === Load: Busca os dados ===

    private fun loadCategorias() {
        // aparece o progresso
        progresso.visibility = View.VISIBLE

        // carregamos os dados
        val call = denunciaService.getReportCategories()
        call.enqueueWithResult {
            if (it is Result.Success) {
                showCategorias(it.body)
            } else if (it is Result.Failure) {
                // mostramos um snackbar para o usuário tentar novamente
                val snack = Snackbar.make(coordinator, getString(R.string.erro_carregar_categorias), Snackbar.LENGTH_INDEFINITE)
                // The indefinite snackbar stays until its action is used, which reruns
                // loadCategorias and shows the progress again.
                snack.setAction(R.string.tentar_novamente) { loadCategorias() }
                snack.show()
            }
        }
    }

    // === Show ===

    private fun showCategorias(categorias: List<CategoriaDenuncia>) {
        // meta o adaptador
        categoriasDenuncia.setAdapter(CategoriaAdapter(categorias) {
            categoriaSelecionada(it)
        })

        // esconde o progresso
        progresso.visibility = View.GONE
    }

    // === Escolhe a categoria ===

    private fun categoriaSelecionada(categoriaEscolhida: CategoriaDenuncia) {
        // cria o intent
        val intent = Intent()
        // putExtra accepts the category here, so CategoriaDenuncia must be a type an Intent can
        // carry, such as Serializable or Parcelable.
        intent.putExtra(extraKey(), categoriaEscolhida)

        // devolve a categoria escolhida e encerra a atividade
        setResult(Activity.RESULT_OK, intent)
        // finish closes the screen, and the result set above goes to the activity that started
        // this one for a result.
        finish()
    }
}
