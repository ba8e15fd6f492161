/*
 * Lets the user edit their own profile: it loads editable profile data, shows it, and saves birth
 * date, education level and bio one field at a time through the profile API. City changes go
 * through a city-selection activity, after which the profile is reloaded. Each edit button opens a
 * dialog or picker whose choice goes to an update method, which builds a one-field request and
 * calls saveProfile with a callback that patches dadosPerfil and the matching view. The edit
 * handlers read dadosPerfil, which is set only after loading succeeds. The latest saved Usuario,
 * if any, is returned to the caller when leaving via back or home.
 */
package br.com.bravefen.govern.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.text.InputFilter
import android.text.InputType
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.model.AtualizacaoPerfilRequest
import br.com.bravefen.govern.model.AtualizacaoPerfilResponse
import br.com.bravefen.govern.model.Usuario
import br.com.bravefen.govern.network.Dimens
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.service.ProfileApi
import com.facebook.drawee.view.SimpleDraweeView
import java.util.Calendar

class EditarPerfilActivity : BaseActivity(), DatePickerDialog.OnDateSetListener {

    /**
     * Read from the launching intent; used only to fetch the full profile after the city changes.
     */
    private var usuarioId: Int = 0
    /**
     * Set only after a successful save or city reload; non-null means something changed, and it is
     * returned to the caller with RESULT_OK.
     */
    private var usuario: Usuario? = null
    /**
     * Editable profile data from getEditProfile; uninitialized until the first load succeeds, then
     * patched in place after each successful save.
     */
    private lateinit var dadosPerfil: AtualizacaoPerfilResponse

    private lateinit var perfilService: ProfileApi

    private lateinit var coordinator: CoordinatorLayout

    private lateinit var avatarView: SimpleDraweeView
    private lateinit var perfilVerificadoView: ImageView
    private lateinit var nomeUsuarioView: TextView
    private lateinit var emailView: TextView
    private lateinit var dataNascimentoView: TextView
    private lateinit var editarDataNascimentoButton: ImageButton
    private lateinit var cidadeView: TextView
    private lateinit var editarCidadeButton: ImageButton
    private lateinit var grauInstrucaoView: TextView
    private lateinit var editarGrauInstrucaoButton: ImageButton
    private lateinit var bioView: TextView
    private lateinit var editarBioButton: ImageButton
    private lateinit var progressView: View

    /**
     * Birth date picker held in a fragment so it survives configuration changes; the chosen date
     * goes to the hosting activity's onDateSet.
     */
    class DatePickerFragment : DialogFragment() {

        companion object {

            val calendarKey = "calendar"

            /**
             * The starting date travels in the arguments bundle as a Serializable Calendar, so a
             * recreated fragment still has it.
             */
            fun newInstance(calendar: Calendar): DatePickerFragment {
                val fragment = DatePickerFragment()
                val args = Bundle()
                args.putSerializable(calendarKey, calendar)
                fragment.arguments = args
                return fragment
            }
        }

        private lateinit var listener: DatePickerDialog.OnDateSetListener

        private lateinit var initialCalendar: Calendar

        /**
         * The listener comes from the host rather than a constructor parameter because the
         * framework recreates fragments with the no-argument constructor; a host that does not
         * implement OnDateSetListener fails here with an exception.
         */
        override fun onAttach(context: Context?) {
            super.onAttach(context)
            if (context !is DatePickerDialog.OnDateSetListener) {
                throw IllegalArgumentException(
                        "Context must implement DatePickerDialog.OnDateSetListener")
            }
            listener = context
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Requires the fragment to have been built by newInstance; without arguments this line
            // throws.
            val calendar = arguments!!.getSerializable(calendarKey)
            initialCalendar = calendar as Calendar
        }

        /**
         * Calendar months are zero-based, as are DatePickerDialog months, so the value passes
         * through unchanged.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = DatePickerDialog(
                    activity,
                    listener,
                    initialCalendar.get(Calendar.YEAR),
                    initialCalendar.get(Calendar.MONTH),
                    initialCalendar.get(Calendar.DATE))
            // Latest selectable birth date is 16 years ago
            val minAge = Calendar.getInstance()
            minAge.add(Calendar.YEAR, -16)
            dialog.datePicker.maxDate = minAge.timeInMillis
            return dialog
        }
    }

    private fun returnResult() {
        // Copied to a local so the null check smart-casts the mutable property.
        val usuario = usuario
        if (usuario == null) {
            // Nothing was saved during this visit, so the caller receives no profile.
            setResult(Activity.RESULT_CANCELED)
        } else {
            val resultIntent = Intent()
            resultIntent.putExtra(perfilKey, usuario)
            setResult(Activity.RESULT_OK, resultIntent)
        }
    }

    /**
     * Sends a partial update with the progress view showing; on success it stores the returned
     * user and runs onSuccess to patch local state and views. On failure an indefinite snackbar
     * offers a retry that resends the same request with the same callback.
     */
    private fun saveProfile(request: AtualizacaoPerfilRequest, onSuccess: () -> Unit) {
        progressView.visibility = View.VISIBLE

        val call = perfilService.updateProfile(request)
        call.enqueueWithResult { result ->
            when (result) {
                is Result.Success -> {
                    // The response body is the updated user; keeping it lets returnResult hand it
                    // back to the caller.
                    usuario = result.body
                    onSuccess()
                    progressView.visibility = View.GONE
                }
                is Result.Failure -> {
                    result.logError()
                    val snackbar = Snackbar.make(
                            coordinator,
                            R.string.erro_salvar_perfil,
                            Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAction(R.string.tentar_novamente) {
                        saveProfile(request, onSuccess)
                    }
                    snackbar.show()
                }
            }
        }
    }

    private fun updateGrau(grau: String) {
        // Only the education field is set; the other request fields keep their defaults.
        val request = AtualizacaoPerfilRequest(grauInstrucao = grau)
        saveProfile(request) {
            dadosPerfil.grauInstrucao = grau
            grauInstrucaoView.text = grau
        }
    }

    private fun updateDataNascimento(calendar: Calendar) {
        // Calendar's zero-based month is printed one-based by this pattern, so month index 2
        // becomes 03 in the string sent.
        val dataNascimento = DateFormat.format("yyyy-MM-dd", calendar).toString()

        val request = AtualizacaoPerfilRequest(dataNascimento = dataNascimento)
        saveProfile(request, {
            // Local state keeps a Date rather than the string sent, so showDataNascimento can
            // format it for the device locale.
            dadosPerfil.dataNascimento = calendar.time
            showDataNascimento()
        })
    }

    private fun updateBio(bio: String) {
        val request = AtualizacaoPerfilRequest(bio = bio)
        saveProfile(request, {
            dadosPerfil.bio = bio
            bioView.text = bio
        })
    }

    /**
     * Must run before loadPerfil, which uses perfilService.
     */
    private fun initService() {
        perfilService = retrofit.create(ProfileApi::class.java)
    }

    /**
     * Binds the views and attaches each edit button to its dialog or picker; must run before
     * loadPerfil, whose callbacks use coordinator and progressView.
     */
    private fun initViews() {
        setContentView(R.layout.activity_editar_perfil)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(getString(R.string.edicao_de_perfil))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.coordinator = findViewById(R.id.coordinator) as CoordinatorLayout

        this.avatarView = findViewById(R.id.avatar) as SimpleDraweeView
        this.perfilVerificadoView = findViewById(R.id.perfilVerificado) as ImageView
        this.nomeUsuarioView = findViewById(R.id.nomeUsuario) as TextView
        this.emailView = findViewById(R.id.email) as TextView
        this.dataNascimentoView = findViewById(R.id.dataNascimento) as TextView
        this.editarDataNascimentoButton = findViewById(R.id.editarDataNascimento) as ImageButton
        editarDataNascimentoButton.setOnClickListener { openDatePicker() }
        this.cidadeView = findViewById(R.id.cidade) as TextView
        this.editarCidadeButton = findViewById(R.id.editarCidade) as ImageButton
        editarCidadeButton.setOnClickListener { showCidadeDialog() }
        this.grauInstrucaoView = findViewById(R.id.grauInstrucao) as TextView
        this.editarGrauInstrucaoButton = findViewById(R.id.editarGrauInstrucao) as ImageButton
        editarGrauInstrucaoButton.setOnClickListener { showGrauDialog() }
        this.bioView = findViewById(R.id.bio) as TextView
        this.editarBioButton = findViewById(R.id.editarBio) as ImageButton
        editarBioButton.setOnClickListener { showBioDialog() }
        this.progressView = findViewById(R.id.progresso)
    }

    /**
     * Fetches the editable profile with the progress view showing; success stores it and bindViews
     * hides the progress, while failure offers a retry through an indefinite snackbar.
     */
    private fun loadPerfil() {
        progressView.visibility = View.VISIBLE

        val call = perfilService.getEditProfile()
        call.enqueueWithResult { result ->
            when (result) {
                is Result.Success -> {
                    dadosPerfil = result.body
                    bindViews()
                }
                is Result.Failure -> {
                    result.logError()
                    val snackbar = Snackbar.make(
                            coordinator,
                            R.string.erro_carregar_perfil,
                            Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAction(R.string.tentar_novamente) {
                        loadPerfil()
                    }
                    snackbar.show()
                }
            }
        }
    }

    /**
     * Copies every loaded field into its view; the verified badge is shown only when verificado is
     * true.
     */
    private fun bindViews() {
        dadosPerfil.let {
            avatarView.setImageURI(it.urlFoto)
            nomeUsuarioView.text = it.nomeUsuario
            emailView.text = it.email
            if (it.verificado) {
                perfilVerificadoView.visibility = View.VISIBLE
            } else {
                perfilVerificadoView.visibility = View.GONE
            }
            showDataNascimento()
            cidadeView.text = it.nomeCidade
            grauInstrucaoView.text = it.grauInstrucao
            bioView.text = it.bio
        }
        progressView.visibility = View.GONE
    }

    /**
     * A null birth date leaves the text view unchanged; otherwise it is formatted in the device's
     * medium date style.
     */
    private fun showDataNascimento() {
        dadosPerfil.dataNascimento?.let {
            val format = DateFormat.getMediumDateFormat(this)
            dataNascimentoView.text = format.format(it)
        }
    }

    /**
     * Starts the picker at the stored birth date, or at the current moment when none is stored.
     */
    private fun openDatePicker() {
        val calendar = Calendar.getInstance()

        val dataNascimento = dadosPerfil.dataNascimento
        if (dataNascimento != null) {
            calendar.time = dataNascimento
        }

        val fragment = DatePickerFragment.newInstance(calendar)
        fragment.show(supportFragmentManager, "datePicker")
    }

    /**
     * Asks for confirmation before leaving to choose a city; only the positive answer starts the
     * selection.
     */
    private fun showCidadeDialog() {
        val builder = AlertDialog.Builder(this)
                .setTitle(R.string.alterar_cidade)
                .setMessage(R.string.confirmacao_alterar_cidade)
                .setNegativeButton(R.string.nao, null)
                .setPositiveButton(R.string.sim) { dialog, which -> startCidadeSelection() }
        val dialog = builder.create()
        // The dialog's buttons exist only once it is shown, so the positive button is recolored in
        // the show listener rather than right after create.
        dialog.setOnShowListener {
            val cor = ContextCompat.getColor(this, R.color.buttonRed)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(cor)
        }
        dialog.show()
    }

    private fun startCidadeSelection() {
        // The progress view stays visible until onActivityResult hides it on a non-OK result or
        // reloadCidade succeeds.
        progressView.visibility = View.VISIBLE
        val intent = Intent(this, EscolherCidadeVotacaoActivity::class.java)
        intent.putExtra("returnCidade", true)
        startActivityForResult(intent, EditarPerfilActivity.Companion.requestCode)
    }

    /**
     * The city is not part of a save request; instead the full profile is fetched by usuarioId,
     * its city name is copied into dadosPerfil, and the whole profile is kept in usuario so the
     * caller receives it. Failure offers the same retry snackbar as loadPerfil.
     */
    private fun reloadCidade() {
        val call = perfilService.getProfile(usuarioId)
        call.enqueueWithResult { result ->
            when (result) {
                is Result.Success -> {
                    val perfil = result.body
                    dadosPerfil.nomeCidade = perfil.nomeCidade
                    usuario = perfil
                    cidadeView.text = dadosPerfil.nomeCidade
                    progressView.visibility = View.GONE
                }
                is Result.Failure -> {
                    result.logError()
                    val snackbar = Snackbar.make(
                            coordinator,
                            R.string.erro_carregar_perfil,
                            Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAction(R.string.tentar_novamente) {
                        reloadCidade()
                    }
                    snackbar.show()
                }
            }
        }
    }

    private fun showGrauDialog() {
        // The choices arrive with the loaded profile; the tapped index i is mapped back to its
        // string, which is saved as the new level.
        val options = dadosPerfil.opcoesGrauInstrucao
        val optionsArray = options.toTypedArray() as Array<CharSequence>

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.grau_instrucao)
        builder.setItems(optionsArray, DialogInterface.OnClickListener { dialog, i ->
            val grau = optionsArray[i].toString()
            updateGrau(grau)
        })
        builder.show()
    }

    private fun showBioDialog() {
        // Builds a multiline, sentence-capitalized bio field capped at 240 characters and showing
        // at most 5 lines before scrolling, prefilled with the current bio.
        val editText = EditText(this)
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
        editText.setSingleLine(false)
        // Keeps the Enter key inserting line breaks instead of triggering an editor action.
        editText.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
        editText.maxLines = 5
        editText.isVerticalScrollBarEnabled = true
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(240))
        editText.setText(dadosPerfil.bio)

        val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        // 16 dp converted to pixels for the current screen density, used as the left and right
        // margins.
        val padding = Dimens.instance.dpToPx(this, 16)
        params.setMargins(padding, 0, padding, 0)
        editText.layoutParams = params

        // The FrameLayout wrapper gives the EditText a parent that applies the margins set above.
        val container = FrameLayout(this)
        container.addView(editText)

        // On OK the text is trimmed before saving, so surrounding whitespace is not sent; Cancel
        // only dismisses via the shared listener.
        val builder = AlertDialog.Builder(this)
                .setTitle(R.string.sobre_voce)
                .setView(container)
                .setNegativeButton(android.R.string.cancel, DismissClickListener.instance)
                .setPositiveButton(android.R.string.ok) { dialog, which -> updateBio(editText.text.trim().toString()) }
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the city selection's result is handled here; other request codes go to the
        // superclass.
        if (requestCode == EditarPerfilActivity.Companion.requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                // A non-OK result means the city did not change, so only the progress shown by
                // startCidadeSelection is hidden.
                progressView.visibility = View.GONE
            } else {
                reloadCidade()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // The result must be set before super finishes the activity, or the caller would not
        // receive it.
        returnResult()
        super.onBackPressed()
    }

    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a user id there is nothing to load, so the activity closes immediately.
        if (!intent.hasExtra(idKey)) {
            finish()
            return
        }

        usuarioId = intent.extras.getInt(idKey)

        // Order matters: the service and views must exist before loadPerfil uses them.
        initService()
        initViews()
        loadPerfil()
    }

    /**
     * Called through the listener that DatePickerFragment takes from its host; the month is
     * zero-based, matching Calendar.MONTH, so it is set directly.
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        // The time of day stays at the current moment; only year, month and day are replaced.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DATE, day)

        updateDataNascimento(calendar)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // As with back, the result is set before finishing.
                returnResult()
                supportFinishAfterTransition()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        /**
         * Callers must supply idKey when starting this activity; perfilKey carries the updated
         * user back.
         */
        val idKey = "idUsuario"

        val perfilKey = "perfilUsuario"

        /**
         * Private request code matched in onActivityResult to recognize the city selection's
         * result.
         */
        private val requestCode = 1
    }
}
