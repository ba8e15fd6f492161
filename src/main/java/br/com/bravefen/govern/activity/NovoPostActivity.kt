/*
 * Lets the user compose a post or, when the launching Intent sets isDenuncia, a report whose
 * location and category arrive as extras. Text, an optional square-cropped photo (from the gallery
 * or the camera), an optional city shown on a map and a list of tagged politicians are each
 * collected through child screens and onActivityResult. publish packs them into one multipart
 * form, sends it to PostApi or ReportApi, then loads the created item from the Location header and
 * returns it to the caller. Temporary image files live under cacheDir and are tracked by
 * cameraPhotoUri, removeOriginalPhoto, photoUri and instanceSaved, so that they are deleted on
 * success or destroy but survive a recreation. onCreate must read the extras before binding views,
 * because the map callback and the mode-dependent layout both read isDenuncia.
 */
package br.com.bravefen.govern.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import br.com.bravefen.govern.R
import br.com.bravefen.govern.adapter.MarcacaoPoliticoAdapter
import br.com.bravefen.govern.model.CategoriaDenuncia
import br.com.bravefen.govern.model.Coordinates
import br.com.bravefen.govern.model.Politico
import br.com.bravefen.govern.politico.City
import br.com.bravefen.govern.politico.Post
import br.com.bravefen.govern.network.DrawableUtils
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.SerializableExtras
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.network.DisplayMetricsKt
import br.com.bravefen.govern.service.CityApi
import br.com.bravefen.govern.service.PostApi
import br.com.bravefen.govern.service.ReportApi
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.crash.FirebaseCrash
import com.soundcloud.android.crop.Crop
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.Buffer
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Implements RemoveListener so the tagged-politician adapter can report removals back to
 * onPoliticoRemoved.
 */
class NovoPostActivity : BaseActivity(), MarcacaoPoliticoAdapter.RemoveListener {

    private lateinit var texto: EditText
    private lateinit var publicarButton: Button

    private lateinit var blocoFoto: View
    private lateinit var imagem: SimpleDraweeView

    private lateinit var blocoLocalizacao: View
    private lateinit var labelLocalizacao: TextView
    private lateinit var removerLocalizacao: ImageView
    private lateinit var mapaLocalizacao: SupportMapFragment
    /**
     * Null until the getMapAsync callback runs. While null, showMapFragment does nothing, so
     * onMapReady calls it again.
     */
    private var map: GoogleMap? = null

    private lateinit var blocoCategoriaDenuncia: View
    private lateinit var textCategoriaDenuncia: TextView

    private lateinit var blocoPoliticos: View
    private lateinit var politicosAdapter: MarcacaoPoliticoAdapter

    private lateinit var painelAcoes: LinearLayout
    private lateinit var selecionarLocalizacao: Button
    private lateinit var selecionarCategoria: Button

    private lateinit var barraAcoes: LinearLayout
    private lateinit var selecionarLocalizacaoBarra: ImageButton
    private lateinit var selecionarCategoriaBarra: ImageButton

    private lateinit var progresso: FrameLayout

    /**
     * Source image for the crop step. It is either a temp file created for the camera to write
     * into, or a Uri picked from the gallery. removeOriginalPhoto tells which, and only the first
     * kind may be deleted.
     */
    private var cameraPhotoUri: Uri? = null
    private var removeOriginalPhoto: Boolean = false
    /**
     * Crop output under cacheDir/resized_pictures. This is the file publish uploads and the one
     * deleteResizedPhoto removes.
     */
    private var photoUri: Uri? = null

    /**
     * Uri currently shown in the preview. It is saved and restored so the preview reappears after
     * a recreation.
     */
    private var selectedPhotoUri: Uri? = null
    /**
     * City chosen for a regular post. publish sends it as idCidade; it is cleared only when the
     * location block is hidden.
     */
    private var cidade: City? = null

    /**
     * Map frame for the chosen city, fetched from CityApi. It is used only outside report mode.
     */
    private var cityBounds: LatLngBounds? = null
    /**
     * True from onSaveInstanceState until the next onCreate or onResume.
     */
    private var instanceSaved: Boolean = false

    /**
     * Chooses report mode. It is read from the launching Intent and decides the endpoint, the form
     * fields and which selectors are visible.
     */
    private var isDenuncia = false
    /**
     * Required in report mode, where readIntentExtras throws if it is missing. It is sent as
     * latitude and longitude and marks the map.
     */
    private var localizacao: LatLng? = null
    private var denunciaCategoria: CategoriaDenuncia? = null

    private lateinit var postService: PostApi
    private lateinit var cidadeService: CityApi
    private lateinit var denunciaService: ReportApi

    /**
     * Must run after bindViews, because the listener touches the lateinit painelAcoes and
     * barraAcoes.
     */
    private fun watchKeyboard() {
        // isOpen true shows the compact action bar and hides the full panel. false does the
        // reverse.
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (isOpen) {
                    painelAcoes.visibility = View.GONE
                    barraAcoes.visibility = View.VISIBLE
                } else {
                    painelAcoes.visibility = View.VISIBLE
                    barraAcoes.visibility = View.GONE
                }
            }
        })
    }

    /**
     * The result comes back to onActivityResult under photoRequestCode. If the temp file cannot be
     * made, the chooser still opens with only the gallery option.
     */
    private fun openImagePicker() {
        // Abre um seletor de imagem.
        val galleryIntent = Intent()
        galleryIntent.type = "image/*"
        galleryIntent.action = Intent.ACTION_GET_CONTENT

        val chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.selecionar_foto))
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // A camera option is added only when some activity can handle ACTION_IMAGE_CAPTURE.
        if (captureIntent.resolveActivity(packageManager) != null) {
            try {
                val fotosDir = File(cacheDir, "pictures")
                cameraPhotoUri = createImageUri(fotosDir)
                // The temp file is this screen's own, deleted unless the camera's photo is cropped.
                removeOriginalPhoto = true

                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
                cameraPhotoUri?.also { grantIntentUriPermissions(captureIntent, it) }
                // EXTRA_INITIAL_INTENTS puts the camera next to the gallery apps in the same
                // chooser.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))
            } catch (ex: IOException) {
                FirebaseCrash.report(ex)
                deleteCameraPhoto()
                Toast.makeText(this, R.string.erro_selecao_foto, Toast.LENGTH_LONG).show()
            }
        }

        startActivityForResult(chooserIntent, photoRequestCode)
    }

    private fun openCitySelector() {
        startActivityForResult(Intent(this, SelecionarCidadeActivity::class.java), cityRequestCode)
    }

    private fun openCategorySelector() {
        startActivityForResult(Intent(this,
                SelecaoCategoriaDenunciaActivity::class.java), categoryRequestCode)
    }

    /**
     * Sends the current ids so the selector can start from them. Its result replaces the adapter's
     * whole list.
     */
    private fun openPoliticosSelector() {
        val intent = Intent(this, SelecionarPoliticosActivity::class.java)
        // Collected into an ArrayList so putExtra takes it as a serializable list.
        val ids = politicosAdapter.politicos.map { it.idPolitico }.toCollection(ArrayList())

        intent.putExtra("politicos", ids)
        startActivityForResult(intent, politicosRequestCode)
    }

    /**
     * The !! relies on a category being set: this is called after a category result or after
     * restoring report mode.
     */
    private fun updateCategoryText() {
        textCategoriaDenuncia.text = denunciaCategoria!!.nomeCategoria
    }

    private fun showPhotoPreview() {
        selectedPhotoUri = photoUri
        imagem.setImageURI(selectedPhotoUri, null)

        // The alpha is reset because hidePhotoBlock fades the block to 0 and leaves it there.
        blocoFoto.alpha = 1f
        blocoFoto.visibility = View.VISIBLE
    }

    /**
     * Clears the preview only when the fade ends. photoUri is untouched here; the remove button
     * calls deleteResizedPhoto separately.
     */
    private fun hidePhotoBlock() {
        blocoFoto.animate().alpha(0f).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                selectedPhotoUri = null

                imagem.setImageURI(null as Uri?, null)
                blocoFoto.visibility = View.GONE
            }
        })
    }

    /**
     * The label appears at once, while the map waits for the asynchronous bounds request. On
     * success the map is framed on the city; on failure the map fragment is hidden and the label
     * stays.
     */
    private fun showCityLocation() {
        cidade?.also {
            cidadeService.getCoordinates(it.idCidade)
                .enqueueWithResult { result ->
                    when (result) {
                        is Result.Success -> {
                            cityBounds = result.body.toLatLngBounds()
                            showMapFragment()
                        }
                        is Result.Failure -> {
                            result.logError()
                            hideMapFragment()
                        }
                    }
                }

            val cidadeNome = it.nomeCidade
            val estadoNome = it.estado.nomeEstado

            // With nomeCidade "Natal" and nomeEstado "Rio Grande do Norte" this gives "NATAL – RIO
            // GRANDE DO NORTE". uppercase(Locale.getDefault()) uses the default locale.
            labelLocalizacao.text = String.format("%s – %s",
                    cidadeNome.uppercase(Locale.getDefault()), estadoNome.uppercase(Locale.getDefault()))

            blocoLocalizacao.alpha = 1f
            blocoLocalizacao.visibility = View.VISIBLE
        }
    }

    private fun hideMapFragment() {
        supportFragmentManager.beginTransaction()
            .hide(mapaLocalizacao)
            .commit()
    }

    /**
     * Outside report mode this is reached only once cityBounds has been set, either by the bounds
     * request, by onMapReady or by a restore.
     */
    private fun showMapFragment() {
        map?.also {
            supportFragmentManager.beginTransaction()
                .show(mapaLocalizacao)
                .commit()

            if (isDenuncia) {
                // The !! holds because report mode is entered only when localizacao was present in
                // the extras or the saved state.
                val ponto = localizacao!!
                // Zoom 17 centres closely on the single reported point, whereas city mode fits the
                // whole bounds with 0 padding.
                it.moveCamera(CameraUpdateFactory.newLatLngZoom(ponto, 17f))

                val opcoes = MarkerOptions()
                        .position(ponto)
                        .icon(BitmapDescriptorFactory.fromBitmap(
                                DrawableUtils.getBitmap(this, R.drawable.ic_denuncia_mapa)))

                it.addMarker(opcoes)
            } else {
                val latLngBounds = cityBounds

                it.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0))
            }
        }
    }

    /**
     * cidade is cleared after the fade, so a later publish sends no idCidade.
     */
    private fun hideLocationBlock() {
        blocoLocalizacao.animate().alpha(0f).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                blocoLocalizacao.visibility = View.GONE
                cidade = null
            }
        })
    }

    private fun showPoliticosBlock() {
        blocoPoliticos.alpha = 1f
        blocoPoliticos.visibility = View.VISIBLE
    }

    /**
     * Empties the adapter after the fade, so a later publish sends no idsPoliticos parts.
     */
    private fun hidePoliticosBlock() {
        blocoPoliticos.animate().alpha(0f).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                blocoPoliticos.visibility = View.GONE

                politicosAdapter.setPoliticos(arrayListOf())
            }
        })
    }

    /**
     * Crops cameraPhotoUri into a new file. The crop is square and at most maxImageSize (1280)
     * pixels per side. The result returns under Crop.REQUEST_CROP.
     */
    private fun cropPhoto() {
        try {
            val dir = File(cacheDir, "resized_pictures")
            photoUri = createImageUri(dir)

            Crop.of(cameraPhotoUri, photoUri).asSquare()
                    .withMaxSize(maxImageSize, maxImageSize)
                    .start(this)
        } catch (ex: Exception) {
            FirebaseCrash.report(ex)
            deleteCameraPhoto()
            deleteResizedPhoto()
            Toast.makeText(this, R.string.erro_selecao_foto, Toast.LENGTH_LONG).show()
        }
    }

    private fun deleteCameraPhoto() {
        // Only deletes when removeOriginalPhoto is true, which means cameraPhotoUri is a file this
        // screen created for the camera. A Uri picked from the gallery is never deleted here.
        if (cameraPhotoUri != null && removeOriginalPhoto) {
            contentResolver.delete(cameraPhotoUri, null, null)
            cameraPhotoUri = null
            removeOriginalPhoto = false
        }
    }

    private fun deleteResizedPhoto() {
        // A cropped file is kept once onSaveInstanceState has run, because the saved state still
        // points to it through "uriFoto". This way onDestroy during a recreation does not delete a
        // file the next instance will show. onCreate and onResume set the flag back to false.
        if (photoUri != null && !instanceSaved) {
            contentResolver.delete(photoUri, null, null)
            photoUri = null
        }
    }

    /**
     * A post needs text or a photo. The trim removes leading and trailing chars up to the space
     * char, so "  oi \n" becomes "oi" and "   " becomes empty. The progress overlay stays up until
     * showErrorToast hides it or the screen finishes.
     */
    private fun publish() {
        val texto = this.texto.text.toString().trim { it <= ' ' }

        if (texto.isEmpty() && photoUri == null) {
            Toast.makeText(this, R.string.digite_mensagem_escolha_foto, Toast.LENGTH_SHORT).show()
        } else {
            progresso.visibility = View.VISIBLE

            val requestBody: MultipartBody
            try {
                // Reading the photo can fail, in which case the generic error is shown with no
                // server response.
                requestBody = buildRequestBody()
            } catch (e: IOException) {
                e.printStackTrace()
                showErrorToast(null)
                return
            }

            // Both modes post the same form; only the endpoint differs.
            val call = if (isDenuncia) {
                denunciaService.createReport(requestBody)
            } else {
                postService.createPost(requestBody)
            }

            // On success the temp photos are deleted, then the created item is fetched from the
            // "Location" response header. Without that header the screen closes with no item.
            call.enqueueWithResult { result ->
                when (result) {
                    is Result.Success -> {
                        deleteCameraPhoto()
                        deleteResizedPhoto()

                        val location = result.headers["Location"]

                        fetchPostByLocation(location)
                    }
                    is Result.Failure -> {
                        showErrorToast(result)
                    }
                }
            }
        }
    }

    /**
     * Builds the form fields. When a photo exists: anexo holds the bytes as image/jpeg named
     * imagem.jpg, plus tipoAnexo. Then texto is added if it is non-empty. Report mode adds
     * latitude, longitude and idDenunciaCategoria; otherwise idCidade is added when a city is set.
     * Finally there is one idsPoliticos part per tagged politician, so ids 7 and 9 give two parts
     * with the same name.
     */
    @Throws(IOException::class)
    private fun buildRequestBody(): MultipartBody {
        val multipartBuilder = MultipartBody.Builder()
        multipartBuilder.setType(MultipartBody.FORM)

        photoUri?.also {
            val inputStream = contentResolver.openInputStream(it)
                    ?: throw IOException("InputStream de uriFoto == null")

            val buffer = Buffer();
            // The whole image is read into memory. use closes the stream even if the read throws.
            inputStream.use { buffer.readFrom(it) }

            multipartBuilder.addFormDataPart("anexo", "imagem.jpg",
                    RequestBody.create(MediaType.parse("image/jpeg"), buffer.readByteArray()))

            multipartBuilder.addFormDataPart("tipoAnexo", Post.Kind.IMAGEM.name)
        }

        val texto = this.texto.text.toString().trim { it <= ' ' }
        if (texto.isNotEmpty()) {
            multipartBuilder.addFormDataPart("texto", texto)
        }

        if (isDenuncia) {
            val ponto = localizacao!!

            // Double.toString always uses a dot, so -5.79 is sent as "-5.79" whatever the device
            // locale.
            multipartBuilder.addFormDataPart("latitude", ponto.latitude.toString())
            multipartBuilder.addFormDataPart("longitude", ponto.longitude.toString())

            multipartBuilder.addFormDataPart("idDenunciaCategoria",
                    denunciaCategoria!!.idDenunciaCategoria.toString())
        } else {
            cidade?.also {
                multipartBuilder.addFormDataPart("idCidade", it.idCidade.toString())
            }
        }

        politicosAdapter.politicos.forEach {
            multipartBuilder.addFormDataPart("idsPoliticos", it.idPolitico.toString())
        }

        return multipartBuilder.build()
    }

    private fun closeScreen() {
        finish()
    }

    /**
     * Creates an empty file named IMG_ plus a yyyyMMdd_HHmmss stamp, a random suffix and .jpg. It
     * returns a FileProvider content Uri so camera and crop apps can write to it. It returns null,
     * after reporting, when the directory cannot be created.
     */
    @Throws(IOException::class)
    private fun createImageUri(diretorio: File): Uri? {
        if (diretorio.exists() || diretorio.mkdirs()) {
            // Locale.US keeps the digits of the stamp ASCII on every device.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val imagemArquivo = File.createTempFile("IMG_$timeStamp", ".jpg", diretorio)

            return FileProvider.getUriForFile(this, "br.com.bravefen.govern.fileprovider", imagemArquivo)
        } else {
            FirebaseCrash.report(IOException("Não foi possível criar diretório: $diretorio"))
            return null
        }
    }

    /**
     * LatLngBounds throws IllegalArgumentException if the southwest latitude is north of the
     * northeast latitude.
     */
    private fun Coordinates.toLatLngBounds(): LatLngBounds {
        return LatLngBounds(LatLng(southwest.latitude, southwest.longitude),
                LatLng(northeast.latitude, northeast.longitude))
    }

    /**
     * From Lollipop on, the grant flags on the Intent are enough. Before that, each package that
     * can handle the Intent is granted read and write access to the Uri explicitly.
     */
    private fun grantIntentUriPermissions(intent: Intent, uri: Uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                grantUriPermission(resolveInfo.activityInfo.packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        }
    }

    /**
     * Undoes only the explicit pre-Lollipop grants made in grantIntentUriPermissions.
     */
    private fun revokePhotoPermission(uri: Uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    /**
     * The message defaults to the mode's generic text. When the server's error body is JSON with a
     * message field, that text replaces it. For example, {"message":"Texto muito longo"} is shown
     * as is. Bodies that fail to parse keep the default. The progress overlay is hidden here as
     * well.
     */
    private fun showErrorToast(response: Result.Failure<*>?) {
        var mensagem = if (isDenuncia) R.string.erro_criar_denuncia else R.string.erro_criar_post
        var mensagemTexto = getString(mensagem)

        if (response != null) {
            response.logError()
            FirebaseCrash.report(response.throwable)

            response.errorBody?.also {
                try {
                    val json = JSONObject(it)
                    mensagemTexto = json.getString("message")
                } catch (ignore: Exception) {
                }
            }
        }

        Toast.makeText(this, mensagemTexto, Toast.LENGTH_LONG).show()
        progresso.visibility = View.GONE
    }

    /**
     * Every branch finishes with RESULT_OK, but only a successful fetch puts the item under
     * postExtraKey. Callers must therefore handle a result with no item.
     */
    private fun fetchPostByLocation(location: String?) {
        if (location != null) {
            postService.getPostByUrl(location).enqueueWithResult { result ->
                when (result) {
                    is Result.Success -> {
                        val feedItem = result.body
                        val data = Intent()
                        data.putExtra(NovoPostActivity.postExtraKey, feedItem)

                        setResult(Activity.RESULT_OK, data)
                        finish()
                    }
                    is Result.Failure -> {
                        result.logError()

                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
        } else {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Runs before bindViews, because the map callback and updateViewsForMode read isDenuncia and
     * the !! on the category. The throw in report mode ends onCreate when either extra is missing.
     */
    private fun readIntentExtras() {
        isDenuncia = intent.getBooleanExtra(isDenunciaKey, false)
        if (isDenuncia) {
            localizacao = intent.getParcelableExtra<LatLng>(localizacaoKey)
            denunciaCategoria = intent.getSerializableExtra(categoriaDenunciaKey) as CategoriaDenuncia?

            if (localizacao == null || denunciaCategoria == null) {
                throw IllegalStateException("Extras obrigatórios faltando. " +
                        "localizacao=$localizacao, categoriaDenuncia=$denunciaCategoria")
            }
        }
    }

    /**
     * Must run before any user action, since every service field is lateinit.
     */
    private fun initServices() {
        postService = retrofit.create(PostApi::class.java)
        cidadeService = retrofit.create(CityApi::class.java)
        denunciaService = retrofit.create(ReportApi::class.java)
    }

    private fun bindViews() {
        // Set before setContentView so the keyboard stays closed when the screen opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_novo_post)

        findViewById<Button>(R.id.cancelar).setOnClickListener { closeScreen() }

        publicarButton = findViewById(R.id.publicar)
        publicarButton.setOnClickListener { publish() }
        texto = findViewById(R.id.texto)

        blocoFoto = findViewById(R.id.blocoFoto)
        imagem = findViewById(R.id.imagemFoto)
        // Fades the preview out and deletes the crop output, which also clears photoUri so publish
        // sends no image.
        findViewById<ImageView>(R.id.removerFoto).setOnClickListener {
            hidePhotoBlock()
            deleteResizedPhoto()
        }

        blocoLocalizacao = findViewById(R.id.blocoLocalizacao)
        labelLocalizacao = findViewById(R.id.labelLocalizacao)
        removerLocalizacao = findViewById(R.id.removerLocalizacao)
        removerLocalizacao.setOnClickListener { hideLocationBlock() }

        // The map fragment comes from the layout. The cast throws if the id refers to anything
        // else.
        mapaLocalizacao = supportFragmentManager.findFragmentById(R.id.mapaLocalizacao)
                as SupportMapFragment
        mapaLocalizacao.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                map = googleMap
                googleMap.uiSettings.setMapToolbarEnabled(false)

                // With no city bounds yet and outside report mode, the camera shows a fixed
                // default region.
                if (cityBounds == null && !isDenuncia) {
                    val sul = LatLng(-33.749324, -73.9826951)
                    val norte = LatLng(5.2695235, -34.79314)

                    val latLngBounds = LatLngBounds(sul, norte)
                    val cam = CameraUpdateFactory.newLatLngBounds(latLngBounds, 0)

                    googleMap.moveCamera(cam)
                } else {
                    // Covers report mode, and a city whose bounds arrived before the map was
                    // ready.
                    showMapFragment()
                }
            }
        })

        blocoCategoriaDenuncia = findViewById(R.id.blocoCategoriaDenuncia)
        textCategoriaDenuncia = findViewById(R.id.textCategoriaDenuncia)

        blocoPoliticos = findViewById(R.id.blocoPoliticos)
        findViewById<ImageView>(R.id.removerPoliticos).setOnClickListener { hidePoliticosBlock() }

        val tamanhoTela = DisplayMetricsKt.screenWidthDp(resources.displayMetrics)
        // Screen width in dp picks the grid columns: 411 gives 2 columns and 600 gives 3.
        val numeroColunas = if (tamanhoTela in 0f..540f) 2 else 3

        politicosAdapter = MarcacaoPoliticoAdapter(this)

        with(findViewById<RecyclerView>(R.id.listaPoliticos)) {
            isNestedScrollingEnabled = false
            layoutManager = StaggeredGridLayoutManager(numeroColunas, StaggeredGridLayoutManager.VERTICAL)
            adapter = politicosAdapter
        }

        // The full panel and the compact bar are two sets of the same actions, wired to the same
        // openers and swapped by watchKeyboard.
        painelAcoes = findViewById(R.id.painelAcoes)
        findViewById<Button>(R.id.selecionarFoto).setOnClickListener { openImagePicker() }
        selecionarLocalizacao = findViewById(R.id.selecionarLocalizacao)
        selecionarLocalizacao.setOnClickListener { openCitySelector() }
        selecionarCategoria = findViewById(R.id.selecionarCategoria)
        selecionarCategoria.setOnClickListener { openCategorySelector() }
        findViewById<Button>(R.id.selecionarPoliticos).setOnClickListener { openPoliticosSelector() }

        barraAcoes = findViewById(R.id.barraAcoes)
        findViewById<ImageButton>(R.id.selecionarFotoBarra).setOnClickListener { openImagePicker() }
        selecionarLocalizacaoBarra = findViewById(R.id.selecionarLocalizacaoBarra)
        selecionarLocalizacaoBarra.setOnClickListener { openCitySelector() }
        selecionarCategoriaBarra = findViewById(R.id.selecionarCategoriaBarra)
        selecionarCategoriaBarra.setOnClickListener { openCategorySelector() }
        findViewById<ImageButton>(R.id.selecionarPoliticosBarra).setOnClickListener { openPoliticosSelector() }

        progresso = findViewById(R.id.progresso)
    }

    /**
     * Report mode shows a fixed, non-removable location and the category. It hides the city
     * selector and shows the category selector in both the panel and the bar. Regular mode does
     * the reverse. Report mode needs denunciaCategoria set.
     */
    private fun updateViewsForMode() {
        if (isDenuncia) {
            publicarButton.text = getString(R.string.denunciar)

            removerLocalizacao.visibility = View.GONE
            labelLocalizacao.text = getString(R.string.localizacao)
            blocoLocalizacao.visibility = View.VISIBLE

            textCategoriaDenuncia.text = denunciaCategoria!!.nomeCategoria
            blocoCategoriaDenuncia.visibility = View.VISIBLE

            selecionarLocalizacao.visibility = View.GONE
            selecionarCategoria.visibility = View.VISIBLE

            selecionarLocalizacaoBarra.visibility = View.GONE
            selecionarCategoriaBarra.visibility = View.VISIBLE
        } else {
            publicarButton.text = getString(R.string.publicar)

            removerLocalizacao.visibility = View.VISIBLE
            labelLocalizacao.text = ""
            blocoLocalizacao.visibility = View.GONE

            textCategoriaDenuncia.text = ""
            blocoCategoriaDenuncia.visibility = View.GONE

            selecionarLocalizacao.visibility = View.VISIBLE
            selecionarCategoria.visibility = View.GONE

            selecionarLocalizacaoBarra.visibility = View.VISIBLE
            selecionarCategoriaBarra.visibility = View.GONE
        }
    }

    /**
     * Called by the adapter after a removal. The block is hidden only when the last politician is
     * gone.
     */
    override fun onPoliticoRemoved() {
        if (politicosAdapter.politicos.isEmpty()) {
            hidePoliticosBlock()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == photoRequestCode) {
            // The camera, or any other chooser target, is done with the Uri, so pre-Lollipop
            // grants are revoked first.
            cameraPhotoUri?.also { revokePhotoPermission(it) }

            if (resultCode != Activity.RESULT_OK) {
                // On cancel the unused camera temp file is deleted.
                deleteCameraPhoto()
            } else {
                // A Uri in the result means an existing image was picked, so it becomes the crop
                // source, in place of the unused temp file, and must not be deleted. No Uri means
                // the camera wrote to cameraPhotoUri, our own temp file, deleted after cropping.
                if (data != null && data.data != null) {
                    deleteCameraPhoto()
                    cameraPhotoUri = data.data
                    removeOriginalPhoto = false
                } else {
                    removeOriginalPhoto = true
                }

                cropPhoto()
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            // Retorno da tela de recorte da foto.
            deleteCameraPhoto()

            // The crop source is no longer needed in either case. On failure the crop output is
            // deleted too, so publish sends no photo.
            if (resultCode != Activity.RESULT_OK) {
                deleteResizedPhoto()
            } else {
                showPhotoPreview()
            }
        } else if (requestCode == cityRequestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A new city replaces the old one and triggers a fresh bounds request.
                cidade = data.getSerializableExtra("cidade") as City

                showCityLocation()
            }
        } else if (requestCode == categoryRequestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                denunciaCategoria = data.getSerializableExtra(SelecaoCategoriaDenunciaActivity.extraKey())
                        as CategoriaDenuncia

                updateCategoryText()
            }
        } else if (requestCode == politicosRequestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val politicos = SerializableExtras.instance.getArrayListFromIntent<Politico>(data, "politicos")

                // An empty or missing list clears the block and the adapter.
                if (politicos != null && politicos.isNotEmpty()) {
                    politicosAdapter.setPoliticos(politicos)
                    showPoliticosBlock()
                } else {
                    hidePoliticosBlock()
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Same as Cancel. The screen finishes without setResult, so the caller gets RESULT_CANCELED,
     * and onDestroy removes the temp files.
     */
    override fun onBackPressed() {
        closeScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readIntentExtras()

        initServices()
        bindViews()

        // Clears a flag that may still be true from the instance whose state was saved.
        instanceSaved = false

        updateViewsForMode()
        watchKeyboard()
    }

    override fun onResume() {
        super.onResume()
        // Back in front after a state save: the photo is this screen's own again.
        instanceSaved = false
    }

    /**
     * The crop output survives when instanceSaved is true, because the saved state still points to
     * it.
     */
    override fun onDestroy() {
        super.onDestroy()

        deleteCameraPhoto()
        deleteResizedPhoto()
    }

    /**
     * Runs after onCreate, so views and services exist. Each restored part is shown again through
     * the same methods that first showed it.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        cameraPhotoUri = savedInstanceState.getParcelable("uriFotoOriginal")
        removeOriginalPhoto = savedInstanceState.getBoolean("removerFotoOriginal")
        photoUri = savedInstanceState.getParcelable("uriFoto")
        selectedPhotoUri = savedInstanceState.getParcelable("uriFotoSelecionada")
        cidade = savedInstanceState.getSerializable("cidade") as City?
        cityBounds = savedInstanceState.getParcelable("limitesCidade")

        if (selectedPhotoUri != null) {
            imagem.setImageURI(selectedPhotoUri, null)
            showPhotoPreview()
        }

        if (cidade != null) {
            showCityLocation()
        }

        if (cityBounds != null) {
            showMapFragment()
        }

        // The key is present only if the list was non-empty when saved, so a null here leaves the
        // block hidden.
        val politicos = SerializableExtras.instance.getArrayListFromBundle<Politico>(savedInstanceState, "politicos")
        if (politicos != null) {
            politicosAdapter.setPoliticos(politicos)
            showPoliticosBlock()
        }

        isDenuncia = savedInstanceState.getBoolean("isDenuncia")
        if (isDenuncia) {
            localizacao = savedInstanceState.getParcelable<LatLng>("localizacao")
            denunciaCategoria = savedInstanceState.getSerializable("categoriaDenuncia") as CategoriaDenuncia

            updateCategoryText()
        }
    }

    /**
     * instanceSaved is set last, protecting photoUri from the deletion in the onDestroy that may
     * follow.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable("uriFotoOriginal", cameraPhotoUri)
        outState.putBoolean("removerFotoOriginal", removeOriginalPhoto)
        outState.putParcelable("uriFoto", photoUri)
        outState.putParcelable("uriFotoSelecionada", selectedPhotoUri)
        outState.putSerializable("cidade", cidade)
        outState.putParcelable("limitesCidade", cityBounds)

        if (!politicosAdapter.politicos.isEmpty()) {
            outState.putSerializable("politicos", politicosAdapter.politicos)
        }

        outState.putBoolean("isDenuncia", isDenuncia)
        if (isDenuncia) {
            outState.putParcelable("localizacao", localizacao)
            outState.putSerializable("categoriaDenuncia", denunciaCategoria)
        }

        instanceSaved = true
    }

    companion object {
        /**
         * Request codes used to tell the child screens' results apart in onActivityResult.
         */
        private var photoRequestCode = 1
        private var cityRequestCode = 2
        private var politicosRequestCode = 3
        private var categoryRequestCode = 4

        /**
         * Maximum width and height, in pixels, of the cropped photo.
         */
        private var maxImageSize = 1280

        /**
         * Key under which the created item is returned in the result Intent.
         */
        var postExtraKey = "post"
            private set

        /**
         * Extra keys a caller uses to start report mode. The location and category are both
         * required when isDenuncia is true.
         */
        var isDenunciaKey = "isDenuncia"
            private set
        var categoriaDenunciaKey = "categoriaDenuncia"
            private set
        var localizacaoKey = "localizacao"
            private set
    }
}
