/*
 * Shows reports around a point on a clustered map and lets the user pick a map spot for a new one.
 * Start-up runs from onCreate (remote config, location client, HTTP services) through onStart's
 * client connection and the asynchronous map callback; the location flow begins only once the map
 * is ready and the client is connected, and settles on a device fix or, failing that, the city
 * center fetched from the server. After the first load, each camera stop, debounced by a remotely
 * configured delay, refetches reports within a radius of the map center, or in inclusion mode
 * writes the center's address into the search field. Tapping a marker loads that report into an
 * animated summary card, and the category picker, new-post and post screens report back through
 * onActivityResult.
 */
package br.com.bravefen.govern.abuse

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.TextView

import br.com.bravefen.govern.R
import br.com.bravefen.govern.activity.NovoPostActivity
import br.com.bravefen.govern.activity.PostActivity
import br.com.bravefen.govern.activity.SelecaoCategoriaDenunciaActivity
import br.com.bravefen.govern.fragment.BaseFragment
import br.com.bravefen.govern.model.Coordinates
import br.com.bravefen.govern.model.DenunciaLocal
import br.com.bravefen.govern.network.AppDefaults
import br.com.bravefen.govern.network.Dimens
import br.com.bravefen.govern.network.DrawableUtils
import br.com.bravefen.govern.network.MapBounds
import br.com.bravefen.govern.network.NetworkProvider
import br.com.bravefen.govern.network.RemoteConfigKeys
import br.com.bravefen.govern.network.ReverseGeocodeTask
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.Session
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.politico.Report
import br.com.bravefen.govern.service.CityApi
import br.com.bravefen.govern.service.ReportApi

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.places.AutocompleteFilter
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlaceSelectionListener
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

import okhttp3.OkHttpClient
import retrofit2.Call

class DenunciasFragment : BaseFragment(),
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Request codes that tell apart the answers routed to onActivityResult and
     * onRequestPermissionsResult; each value must stay distinct.
     */
    companion object {
        private val requestLocationSettings = 1
        private val requestSelecionaCategoria = 2
        private val requestNovaDenuncia = 3
        private val requestPost = 4
        private val requestPermissoes = 99
    }

    /**
     * VISUALIZACAO shows fetched reports as clustered markers; INCLUSAO clears them and sends the
     * map center as the new report's location once a category is chosen.
     */
    enum class ModoMapa {
        VISUALIZACAO, INCLUSAO
    }

    /**
     * Last list returned by getReportsByRegion, replaced whole on each successful fetch.
     */
    private var denuncias = emptyList<DenunciaLocal>()
    /**
     * Report shown in the summary card, set by preencherResumo and cleared by
     * fecharResumoDenuncia; carregarDenuncia skips the request when the tapped id matches it.
     */
    private var denunciaSelecionada: Report? = null
    /**
     * Becomes true after the first report list is shown or a load error is reported; until then
     * camera-idle events schedule no refresh.
     */
    private var carregamentoConcluido = false
    /**
     * Set when a place is picked in the autocomplete field; the next inclusion-mode refresh
     * consumes it instead of reverse-geocoding, so the picked place's text stays in the field.
     */
    private var localPesquisado = false
    /**
     * Set by enquadrarPosicao; once true, centralizarNaLocalizacao does nothing, so a later fix or
     * city response does not move the camera again.
     */
    private var mapaEnquadrado = false

    private lateinit var progresso: View
    private lateinit var mapaFragment: SupportMapFragment
    private lateinit var autocompleteFragment: SupportPlaceAutocompleteFragment
    private lateinit var campoBusca: View
    private lateinit var marcadorNovaDenuncia: View
    private lateinit var confirmaDenuncia: FloatingActionButton
    private lateinit var fabDenuncia: FloatingActionButton
    private lateinit var labelIncluirDenuncia: View
    private lateinit var labelCancelar: View
    private lateinit var loaderDenuncias: View
    private lateinit var mapa: GoogleMap
    private lateinit var clusterManager: ClusterManager<DenunciaItem>
    private lateinit var resumoDenuncia: CardView
    private lateinit var conteudoDenucia: View
    private lateinit var indicadorDenuncia: View
    private lateinit var imagemDenuncia: SimpleDraweeView
    private lateinit var categoriaDenuncia: TextView
    private lateinit var textoDenuncia: TextView
    private lateinit var nomeUsuarioDenuncia: TextView
    private lateinit var loaderDenuncia: View
    /**
     * City center from the server, used only when no device location is known.
     */
    private var coordenadasCidade: Coordinates? = null
    /**
     * Radius overlay of the last fetch, kept so the next fetch can remove it first.
     */
    private var circulo: Circle? = null
    /**
     * In-flight region request; cancelled when a new fetch starts so only the latest response
     * fills the map.
     */
    private var chamadaDenuncias: Call<List<DenunciaLocal>>? = null
    private lateinit var remoteConfig: FirebaseRemoteConfig
    private lateinit var locationRequest: LocationRequest
    private lateinit var googleApiClient: GoogleApiClient
    private lateinit var httpClient: OkHttpClient
    private lateinit var cidadeService: CityApi
    private lateinit var denunciaService: ReportApi
    /**
     * Carries the 5-second fallback posted after location updates are requested; pararLocalizacao
     * clears it.
     */
    private lateinit var timeoutLocalizacao: Handler
    /**
     * Device fix used to center the map; once set, iniciarLocalizacao does nothing.
     */
    private var localizacao: Location? = null

    private val handler = Handler()
    /**
     * Debounced refresh posted by the camera-idle listener; it reads modo when it runs, not when
     * it was posted.
     */
    private val atualizaMapaRunnable = Runnable {
        when (modo) {
            ModoMapa.VISUALIZACAO -> buscarDenunciasNaRegiao(mapa.cameraPosition.target)
            ModoMapa.INCLUSAO -> {
                // Após uma pesquisa de local o endereço já está no campo de busca
                if (localPesquisado) {
                    localPesquisado = false
                } else {
                    buscarEndereco(mapa.cameraPosition.target)
                }
            }
        }
    }
    private var modo = ModoMapa.VISUALIZACAO

    /**
     * Reverse-geocodes a map position and writes the first address line into the autocomplete
     * field; nothing happens when the fragment has no context.
     */
    private fun buscarEndereco(posicao: LatLng) {
        val context = this.context
        if (context != null) {
            ReverseGeocodeTask(context) {
                autocompleteFragment.setText(it.getAddressLine(0))
            }.execute(posicao)
        }
    }

    /**
     * Shows a snackbar on the fragment's root view, or nothing if the view is gone. The action
     * button is added only when acao is given, labelled textoAcao, which defaults to the retry
     * text.
     */
    private fun mostrarMensagem(mensagem: Int, duracao: Int = Snackbar.LENGTH_LONG, textoAcao: Int = R.string.tentar_novamente, acao: (() -> Unit)? = null) {
        val view = this.view
        if (view != null) {
            val snackbar = Snackbar.make(view, mensagem, duracao)
            if (acao != null) {
                snackbar.setAction(textoAcao) { acao() }
            }
            snackbar.show()
        }
    }

    /**
     * Starts loading the tapped report and hides the main FAB. If the card is already open the
     * camera just pans; otherwise the card is revealed first and the padding set before panning,
     * so the marker is centered in the map area left above the card.
     */
    private fun selecionarDenuncia(item: DenunciaItem) {
        carregarDenuncia(item.denuncia.idDenuncia)
        fabDenuncia.hide()
        if (resumoDenuncia.visibility == View.VISIBLE) {
            mapa.animateCamera(CameraUpdateFactory.newLatLng(item.position))
        } else {
            val aoExibir = {
                ajustaPaddingMapa()
                mapa.animateCamera(CameraUpdateFactory.newLatLng(item.position))
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                exibirResumoCircular(aoExibir)
            } else {
                exibirResumoAnimado(aoExibir)
            }
        }
    }

    /**
     * Circular reveal from the card's center. The end radius is the distance to a corner: a
     * 400x200 px card gives cx 200, cy 100 and a radius of about 223.6 px, which covers the whole
     * card. VISIBLE is set only right before the animation starts.
     */
    @TargetApi(21)
    private fun exibirResumoCircular(aoTerminar: () -> Unit) {
        resumoDenuncia.visibility = View.INVISIBLE
        val cx = resumoDenuncia.width / 2
        val cy = resumoDenuncia.height / 2
        val finalRadius = Math.hypot(cx.toDouble(), cy.toDouble()).toFloat()
        val anim = ViewAnimationUtils.createCircularReveal(resumoDenuncia, cx, cy, 0f, finalRadius)
        resumoDenuncia.visibility = View.VISIBLE
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                aoTerminar()
            }
        })
        anim.start()
    }

    /**
     * Indicator is green when benfeitoria is true and red otherwise; the check badge appears only
     * when usuarioVerificado is exactly true, so null counts as unverified. The report becomes the
     * selection only when a context is present.
     */
    private fun preencherResumo(denuncia: Report) {
        val context = this.context
        if (context != null) {
            val c = ContextCompat.getColor(context,
                    if (denuncia.benfeitoria) R.color.buttonGreen else R.color.buttonRed)
            indicadorDenuncia.setBackgroundColor(c)

            imagemDenuncia.setImageURI(denuncia.urlThumbnail)
            categoriaDenuncia.text = denuncia.nomeCategoria
            textoDenuncia.text = denuncia.texto
            nomeUsuarioDenuncia.text = denuncia.nomeUsuario
            if (denuncia.usuarioVerificado == true) {
                nomeUsuarioDenuncia.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, R.drawable.ic_check_profile, 0)
            } else {
                nomeUsuarioDenuncia.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, 0, 0)
            }

            this.denunciaSelecionada = denuncia
        }
    }

    /**
     * Runs once the map is ready. The camera starts on a fixed bounding box with 8 px padding,
     * clustering, marker, camera-idle and map-click listeners are wired, and only then is mapa
     * assigned, which onConnected checks before starting location.
     */
    private fun preparaMapa(googleMap: GoogleMap) {
        googleMap.uiSettings.setMapToolbarEnabled(false)

        val southwest = LatLng(-33.749324, -73.9826951)
        val northeast = LatLng(5.2695235, -34.79314)

        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds(southwest, northeast), 8))

        this.clusterManager = ClusterManager(context, googleMap)
        this.clusterManager.setRenderer(DenunciaRenderer(context!!, googleMap, this.clusterManager))
        this.clusterManager.setAnimation(false)
        // A cluster tap zooms one level in around the cluster, e.g. zoom 12 to 13; returning true
        // stops the default marker handling.
        this.clusterManager.setOnClusterClickListener {
            val zoomAtual = mapa.cameraPosition.zoom + 1
            mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(it.position, zoomAtual))
            true
        }

        // A single marker tap opens its summary; returning true stops the default info window and
        // centering.
        this.clusterManager.setOnClusterItemClickListener {
            selecionarDenuncia(it)
            true
        }

        googleMap.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {

            // Keeps clustering in sync, then, after the first load, replaces any pending refresh
            // with one delayed by the remote updateDelay value; several stops within that delay
            // lead to one refresh at the last position.
            override fun onCameraIdle() {
                this@DenunciasFragment.clusterManager.onCameraIdle()

                if (carregamentoConcluido) {
                    val intervaloAtualizacao = remoteConfig.getLong(RemoteConfigKeys.instance.updateDelayKey)
                    handler.removeCallbacks(atualizaMapaRunnable)
                    handler.postDelayed(atualizaMapaRunnable, intervaloAtualizacao)
                }
            }

        })
        // Marker taps go through the cluster manager, which dispatches to the two listeners above.
        googleMap.setOnMarkerClickListener(this.clusterManager)
        // A tap on empty map closes the summary card.
        googleMap.setOnMapClickListener { fecharResumoDenuncia() }

        this.mapa = googleMap
        // A client that connected before the map was ready starts the location flow now.
        if (googleApiClient.isConnected) onConnected(null)
    }

    /**
     * Animates the camera to bounds around posicao sized by the inclusion radius in INCLUSAO and
     * by the map radius otherwise, with 8 dp padding, and marks the map as framed. Callers must
     * set modo first.
     */
    private fun enquadrarPosicao(posicao: LatLng) {
        val raio =
                if (modo == ModoMapa.INCLUSAO) remoteConfig.getDouble(RemoteConfigKeys.instance.includeRadiusKey)
                else remoteConfig.getDouble(RemoteConfigKeys.instance.mapRadiusKey)
        val limites = MapBounds.boundsAround(posicao, raio)
        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(limites, Dimens.instance.dpToPx(context, 8))
        mapa.animateCamera(cameraUpdate)
        mapaEnquadrado = true
    }

    /**
     * Builds the services held for the fragment's lifetime. Remote config gets local defaults
     * before the fetch, so reads made before the fetch completes still return values; fetched
     * values are activated once it completes.
     */
    private fun iniciarServicos() {
        val configuracaoFirebase = FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build()
        remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setConfigSettings(configuracaoFirebase)
        remoteConfig.setDefaults(AppDefaults.getDefaults())
        remoteConfig.fetch().addOnCompleteListener {
            remoteConfig.activateFetched()
        }

        timeoutLocalizacao = Handler()

        // The client answers through this fragment's connection callbacks; it is connected in
        // onStart and disconnected in onStop.
        this.googleApiClient = GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()

        this.httpClient = NetworkProvider.instance.createHttpClient(context)

        // createRetrofit receives the same client whose dispatcher onDestroy cancels.
        val retrofit = NetworkProvider.instance.createRetrofit(context, httpClient)
        this.cidadeService = retrofit.create(CityApi::class.java)
        this.denunciaService = retrofit.create(ReportApi::class.java)
    }

    /**
     * Shows the main FAB and, if the card is on screen, hides it with an animation that resets the
     * map padding at the end. Clearing the selection means tapping the same marker again refetches
     * the report.
     */
    private fun fecharResumoDenuncia() {
        fabDenuncia.show()
        if (this.resumoDenuncia.visibility != View.GONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ocultarResumoCircular(this::ajustaPaddingMapa)
            } else {
                ocultarResumoAnimado(this::ajustaPaddingMapa)
            }
            denunciaSelecionada = null
        }
    }

    /**
     * Bottom padding equals the card's measured height, so camera centering happens above the
     * card; zero once it is GONE.
     */
    private fun ajustaPaddingMapa() {
        if (this.resumoDenuncia.visibility == View.GONE) {
            mapa.setPadding(0, 0, 0, 0)
        } else {
            mapa.setPadding(0, 0, 0, this.resumoDenuncia.measuredHeight)
        }
    }

    /**
     * Start of the location flow, skipped once a fix exists. Without permission it asks and
     * continues in onRequestPermissionsResult; without a connected client it falls back to the
     * city. Otherwise it checks device settings for a single high-accuracy update that expires
     * after 5 s.
     */
    private fun iniciarLocalizacao() {
        if (localizacao == null) {
            if (!temPermissaoLocalizacao()) {
                solicitarPermissaoLocalizacao()
            } else {
                mapa.isMyLocationEnabled = true
                if (!googleApiClient.isConnected) {
                    carregarCidade()
                } else {
                    locationRequest = LocationRequest()
                            .setInterval(1000)
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setNumUpdates(1)
                            .setExpirationDuration(5000)

                    val builder = LocationSettingsRequest.Builder()
                            .addLocationRequest(locationRequest)

                    LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
                            .setResultCallback {
                                val statusLocalizacao = it.status

                                when (statusLocalizacao.statusCode) {
                                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE ->
                                        // Nao é possível resolver
                                        carregarCidade()
                                    LocationSettingsStatusCodes.SUCCESS -> {
                                        // GPS Habilitado
                                        // Capta localização apenas uma vez
                                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)

                                        // Agenda execução para forçar sair das atualizações constantes
                                        timeoutLocalizacao.postDelayed({
                                            // Runs 5 s after the request: updates stop whether or
                                            // not a fix arrived, and with no fix the city center
                                            // is loaded instead.
                                            pararLocalizacao()
                                            if (localizacao == null) {
                                                // Não veio, recupera do servidor
                                                carregarCidade()
                                            }
                                        }, 5000)
                                    }
                                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                                        // O GPS está desligado
                                        // Solicita ligá-lo usando a caixa de diálogo padrão do sistema
                                        val pendingIntent = statusLocalizacao.resolution

                                        // The dialog's answer arrives in onActivityResult under
                                        // requestLocationSettings: OK retries this method,
                                        // anything else loads the city.
                                        startIntentSenderForResult(pendingIntent.intentSender, requestLocationSettings, null, 0, 0, 0, null)
                                    }
                                }
                            }
                }
            }
        }
    }

    /**
     * Drops the pending 5-second fallback and, if connected, the update request; it can be called
     * when nothing is pending.
     */
    private fun pararLocalizacao() {
        timeoutLocalizacao.removeCallbacksAndMessages(null)
        if (googleApiClient.isConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this)
        }
    }

    /**
     * Either fine or coarse permission is enough. The fragment must be attached, since context is
     * force-unwrapped.
     */
    private fun temPermissaoLocalizacao(): Boolean {
        return ContextCompat.checkSelfPermission(context!!, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context!!, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The answer comes back in onRequestPermissionsResult under requestPermissoes.
     */
    private fun solicitarPermissaoLocalizacao() {
        // Manda pedir acesso ao usuário
        requestPermissions(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), requestPermissoes)
    }

    /**
     * Fallback when no device location is available: fetches the coordinates of the session's city
     * and centers on them. No stored city, or a failed request, shows the load error.
     */
    private fun carregarCidade() {
        val context = this.context
        if (context != null) {
            // Recupera a localização da cidade do usuário no servidor
            val cidade = Session.getUserCity(context)
            if (cidade == null) {
                mostrarErroCarregamento()
            } else {
                cidadeService.getCoordinates(cidade.idCidade).enqueueWithResult { response ->
                    if (response is Result.Success) {
                        coordenadasCidade = response.body
                        centralizarNaLocalizacao()
                    } else if (response is Result.Failure) {
                        response.logError()
                        mostrarErroCarregamento()
                    }
                }
            }
        }
    }

    /**
     * Centers once: a device fix takes precedence over the city center, and with neither the load
     * error is shown. On success the map is framed, reports around that center are fetched and the
     * initial progress view is hidden.
     */
    private fun centralizarNaLocalizacao() {
        if (!mapaEnquadrado) {
            var centro: LatLng? = null
            localizacao?.let {
                centro = LatLng(it.latitude, it.longitude)
            }
            if (centro == null) {
                coordenadasCidade?.let {
                    val centroGeografico = it.center
                    centro = LatLng(centroGeografico.latitude, centroGeografico.longitude)
                }
            }
            centro?.let {
                enquadrarPosicao(it)
                buscarDenunciasNaRegiao(it)

                progresso.visibility = View.GONE
            } ?: mostrarErroCarregamento()
        }
    }

    /**
     * Hides the region loader, then does nothing outside VISUALIZACAO, so a response arriving
     * after inclusion mode started adds no markers. The first call shows the FAB and opens
     * camera-idle refreshes. An empty list offers a snackbar whose action starts inclusion mode;
     * otherwise cluster items are replaced and re-clustered.
     */
    private fun exibirDenunciasNoMapa() {
        loaderDenuncias.visibility = View.GONE
        if (modo != ModoMapa.VISUALIZACAO) {
            return
        }

        if (!carregamentoConcluido) {
            fabDenuncia.show()
            carregamentoConcluido = true
        }

        if (denuncias.isEmpty()) {
            mostrarMensagem(R.string.nenhuma_denuncia_regiao, textoAcao = R.string.criar) { iniciarModoInclusao() }
        } else {
            clusterManager.clearItems()
            clusterManager.addItems(denuncias.map { DenunciaItem(it) })
            clusterManager.cluster()
        }
    }

    /**
     * Opens the selected report in PostActivity; the answer comes back under requestPost. Does
     * nothing with no selection.
     */
    private fun abrirPostSelecionado() {
        denunciaSelecionada?.let {
            val intent = Intent(context, PostActivity::class.java)
            intent.putExtra("post", it)
            startActivityForResult(intent, requestPost)
        }
    }

    /**
     * Ends the initial loading state even on failure: progress hidden, FAB shown and camera-idle
     * refreshes enabled, so moving the map can still load reports.
     */
    private fun mostrarErroCarregamento() {
        mostrarMensagem(R.string.erro_carregar_denuncias)
        this.progresso.visibility = View.GONE
        this.carregamentoConcluido = true
        this.fabDenuncia.show()
    }

    /**
     * modo is set before framing and animating because enquadrarPosicao picks the inclusion radius
     * and animarFab picks colors from it. mapa.clear also removes the radius circle.
     */
    private fun iniciarModoInclusao() {
        fecharResumoDenuncia()
        modo = ModoMapa.INCLUSAO
        clusterManager.clearItems()
        mapa.clear()
        enquadrarPosicao(mapa.cameraPosition.target)
        animarFab()
        marcadorNovaDenuncia.visibility = View.VISIBLE
    }

    /**
     * Back to viewing: reports around the current center are refetched, since the markers were
     * cleared when inclusion mode began.
     */
    private fun cancelarModoInclusao() {
        modo = ModoMapa.VISUALIZACAO
        mapa.clear()
        buscarDenunciasNaRegiao(mapa.cameraPosition.target)
        animarFab()
        marcadorNovaDenuncia.visibility = View.GONE
    }

    /**
     * Animates the FAB over 200 ms to the look of the current mode: in VISUALIZACAO from the fixed
     * base color to the accent color at 0 degrees; in INCLUSAO from accent back to base, rotated
     * 135 degrees. Call it after modo changes.
     */
    private fun animarFab() {
        val corBase = 0xFF7F7F7F.toInt()

        val corDestino = ContextCompat.getColor(fabDenuncia.context, R.color.colorAccent)
        val rotacao: Float
        val corInicial: Int
        val corFinal: Int

        when (modo) {
            ModoMapa.VISUALIZACAO -> {
                corInicial = corBase
                corFinal = corDestino
                rotacao = 0f
            }
            ModoMapa.INCLUSAO -> {
                corInicial = corDestino
                corFinal = corBase
                rotacao = 135f
            }
        }

        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), corInicial, corFinal)
        colorAnimation.duration = 200 // milliseconds
        colorAnimation.addUpdateListener { animator -> fabDenuncia.setBackgroundTintList(ColorStateList.valueOf(animator.animatedValue as Int)) }
        colorAnimation.start()

        fabDenuncia.animate()
                .rotation(rotacao)
                .setDuration(200)
                .start()

        alternarBotoesInclusao()
    }

    /**
     * Confirm button, both labels and the search field are shown only in INCLUSAO.
     */
    private fun alternarBotoesInclusao() {
        when (modo) {
            ModoMapa.VISUALIZACAO -> {
                confirmaDenuncia.hide()
                labelIncluirDenuncia.visibility = View.GONE
                labelCancelar.visibility = View.GONE
                campoBusca.visibility = View.GONE
            }
            ModoMapa.INCLUSAO -> {
                confirmaDenuncia.show()
                labelIncluirDenuncia.visibility = View.VISIBLE
                labelCancelar.visibility = View.VISIBLE
                campoBusca.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Reverse of exibirResumoCircular: shrinks from the corner radius to zero, then sets GONE
     * before the callback, so ajustaPaddingMapa sees GONE and clears the padding.
     */
    @TargetApi(21)
    private fun ocultarResumoCircular(aoTerminar: () -> Unit) {
        val cx = resumoDenuncia.width / 2
        val cy = resumoDenuncia.height / 2
        val initialRadius = Math.hypot(cx.toDouble(), cy.toDouble()).toFloat()
        val anim = ViewAnimationUtils.createCircularReveal(resumoDenuncia, cx, cy, initialRadius, 0f)

        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                resumoDenuncia.visibility = View.GONE
                aoTerminar()
            }
        })
        anim.start()
    }

    /**
     * Replaces the previous overlay with a circle of the map radius in meters, filled with black
     * at alpha 25 of 255 and no stroke.
     */
    private fun adicionarCirculo(centro: LatLng) {
        val raio = remoteConfig.getDouble(RemoteConfigKeys.instance.mapRadiusKey)
        val circleOptions = CircleOptions()
                .center(centro)
                .radius(raio)
                .fillColor(Color.argb(25, 0, 0, 0))
                .strokeWidth(0f)

        circulo?.remove()
        circulo = mapa.addCircle(circleOptions)
    }

    /**
     * Fetches reports within the map radius of posicao. The previous call is cancelled first and
     * failures of a cancelled call are ignored, so moving quickly between regions shows no error.
     * The radius is truncated to Int for the request, e.g. 2500.9 becomes 2500, while the circle
     * keeps the Double.
     */
    private fun buscarDenunciasNaRegiao(posicao: LatLng) {
        loaderDenuncias.visibility = View.VISIBLE
        chamadaDenuncias?.cancel()
        adicionarCirculo(posicao)

        val raio = remoteConfig.getDouble(RemoteConfigKeys.instance.mapRadiusKey).toInt()
        chamadaDenuncias = denunciaService.getReportsByRegion(posicao.latitude, posicao.longitude, raio)
        chamadaDenuncias?.enqueueWithResult { response ->
            if (response is Result.Success) {
                denuncias = response.body
                exibirDenunciasNoMapa()
            } else if (response is Result.Failure && !response.call.isCanceled) {
                response.logError()
                mostrarMensagem(R.string.erro_carregar_denuncias)
                loaderDenuncias.visibility = View.GONE
            }
        }
    }

    /**
     * Fade-in used below API 21: any running fade is cancelled and alpha reset to 0, so the fade
     * always starts from transparent.
     */
    private fun exibirResumoAnimado(aoTerminar: () -> Unit) {
        with(resumoDenuncia) {
            animate().cancel()
            alpha = 0f
            visibility = View.VISIBLE
            animate().alpha(1f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    aoTerminar()
                }
            }).start()
        }
    }

    /**
     * Fade-out used below API 21: starts from full opacity and sets GONE at the end, before the
     * callback, for the same padding reason as the circular version.
     */
    private fun ocultarResumoAnimado(aoTerminar: () -> Unit) {
        with(resumoDenuncia) {
            animate().cancel()
            alpha = 1f
            visibility = View.VISIBLE
            animate().alpha(0f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    visibility = View.GONE
                    aoTerminar()
                }
            }).start()
        }
    }

    /**
     * Loads a report into the card unless it is already the selection. The content stays hidden
     * behind the loader until the response arrives; on failure an indefinite snackbar retries with
     * the same id.
     */
    private fun carregarDenuncia(idDenuncia: Int) {
        if (this.denunciaSelecionada?.idDenuncia != idDenuncia) {
            conteudoDenucia.visibility = View.GONE
            loaderDenuncia.visibility = View.VISIBLE
            denunciaService.getReport(idDenuncia).enqueueWithResult { response ->
                if (response is Result.Success) {
                    preencherResumo(response.body)
                    conteudoDenucia.visibility = View.VISIBLE
                    loaderDenuncia.visibility = View.GONE
                } else if (response is Result.Failure) {
                    response.logError()
                    mostrarMensagem(R.string.erro_carregar_denuncia, Snackbar.LENGTH_INDEFINITE) { carregarDenuncia(idDenuncia) }
                }
            }
        }
    }

    override fun hasFab(): Boolean = false

    /**
     * Binds views and listeners; the map arrives later through getMapAsync, so mapa cannot be used
     * here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_denuncias, container, false)

        mapaFragment = childFragmentManager.findFragmentById(R.id.mapa) as SupportMapFragment
        mapaFragment.getMapAsync(this::preparaMapa)

        loaderDenuncias = view.findViewById(R.id.loaderDenuncias)

        autocompleteFragment = childFragmentManager.findFragmentById(R.id.place_autocomplete_fragment) as SupportPlaceAutocompleteFragment
        // Place suggestions are limited to country code BR.
        val brazil = AutocompleteFilter.Builder()
                .setCountry("BR")
                .build()
        autocompleteFragment.setFilter(brazil)
        autocompleteFragment.setOnPlaceSelectedListener(object : PlaceSelectionListener {

            override fun onPlaceSelected(place: Place) {
                // Set before moving the camera so the refresh that follows this move keeps the
                // picked place's text.
                localPesquisado = true
                mapa.animateCamera(CameraUpdateFactory.newLatLng(place.latLng))
            }

            override fun onError(status: Status) {
                mostrarMensagem(R.string.erro_pesquisar_local)
            }

        })

        campoBusca = view.findViewById(R.id.campoBusca)
        marcadorNovaDenuncia = view.findViewById(R.id.marcadorNovaDenuncia)

        confirmaDenuncia = view.findViewById(R.id.confirmaDenuncia) as FloatingActionButton
        // Confirming opens the category picker; its result continues in onActivityResult.
        confirmaDenuncia.setOnClickListener {
            startActivityForResult(Intent(context, SelecaoCategoriaDenunciaActivity::class.java), requestSelecionaCategoria)
        }

        fabDenuncia = view.findViewById(R.id.fabDenuncia) as FloatingActionButton
        // The same FAB enters and leaves inclusion mode.
        fabDenuncia.setOnClickListener {
            if (modo == ModoMapa.VISUALIZACAO) {
                iniciarModoInclusao()
            } else {
                cancelarModoInclusao()
            }
        }

        labelIncluirDenuncia = view.findViewById(R.id.labelIncluirDenuncia)
        // Both labels forward their clicks to the buttons beside them.
        labelIncluirDenuncia.setOnClickListener { confirmaDenuncia.performClick() }

        labelCancelar = view.findViewById(R.id.labelCancelar)
        labelCancelar.setOnClickListener { fabDenuncia.performClick() }

        resumoDenuncia = view.findViewById(R.id.resumoDenuncia) as CardView
        conteudoDenucia = view.findViewById(R.id.conteudoDenucia)
        conteudoDenucia.setOnClickListener { abrirPostSelecionado() }
        indicadorDenuncia = view.findViewById(R.id.indicadorDenuncia)
        imagemDenuncia = view.findViewById(R.id.imagemDenuncia) as SimpleDraweeView
        categoriaDenuncia = view.findViewById(R.id.categoriaDenuncia) as TextView
        textoDenuncia = view.findViewById(R.id.textoDenuncia) as TextView
        nomeUsuarioDenuncia = view.findViewById(R.id.nomeUsuarioDenuncia) as TextView
        loaderDenuncia = view.findViewById(R.id.loaderDenuncia)

        progresso = view.findViewById(R.id.progresso)
        // Stays visible until centralizarNaLocalizacao frames the map or mostrarErroCarregamento
        // runs.
        progresso.visibility = View.VISIBLE

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            requestLocationSettings -> {
                when (resultCode) {
                    Activity.RESULT_OK -> iniciarLocalizacao()
                    else -> // rejeitado pelo utilizador
                        carregarCidade()
                }
            }
            // A chosen category opens NovoPostActivity marked as a report, with the map center,
            // read when this result arrives, as its location.
            requestSelecionaCategoria -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    val categoria = intent.getSerializableExtra(SelecaoCategoriaDenunciaActivity.extraKey())
                    val activityIntent = Intent(context, NovoPostActivity::class.java)
                    activityIntent.putExtra(NovoPostActivity.isDenunciaKey, true)
                    activityIntent.putExtra(NovoPostActivity.localizacaoKey, mapa.cameraPosition.target)
                    activityIntent.putExtra(NovoPostActivity.categoriaDenunciaKey, categoria)
                    startActivityForResult(activityIntent, requestNovaDenuncia)
                }
            }
            // A created report ends inclusion mode, which refetches the region, and a confirmation
            // is shown.
            requestNovaDenuncia -> {
                if (resultCode == Activity.RESULT_OK) {
                    this.cancelarModoInclusao()
                    mostrarMensagem(R.string.denuncia_criada_com_sucesso)
                }
            }
            // When PostActivity returns extras without a post, the summary is closed and the
            // region refetched.
            requestPost -> {
                if (intent != null) {
                    val bundle = intent.extras
                    if (bundle != null
                            && bundle.getSerializable("post") as Report? == null) {
                        fecharResumoDenuncia()
                        val posicaoAtual = mapa.cameraPosition.target
                        buscarDenunciasNaRegiao(posicaoAtual)
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Only the first grant result is checked, which is fine location in the order
            // requested; denial falls back to the city.
            requestPermissoes ->
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    iniciarLocalizacao()
                } else {
                    carregarCidade()
                }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Stopping updates first also drops the 5-second fallback, so its city lookup does not run
     * after a fix.
     */
    override fun onLocationChanged(location: Location) {
        pararLocalizacao()

        localizacao = location
        centralizarNaLocalizacao()
    }

    /**
     * A suspended connection falls back to the city center.
     */
    override fun onConnectionSuspended(suspended: Int) {
        carregarCidade()
    }

    /**
     * A cached fix is used only if it is recent. Otherwise a new fix is requested. Before the map is
     * ready nothing happens here; preparaMapa calls this again.
     */
    override fun onConnected(bundle: Bundle?) {
        if (!::mapa.isInitialized) return
        val lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
        if (lastLocation == null) {
            iniciarLocalizacao()
        } else {
            // Verifica se a última localização é recente:
            //  Não mais antiga que 5 minutos (1000*60*5 milisegundos)
            //  Não coletada no futuro, relativo ao horário do sistema
            val tempoAbsoluto = System.currentTimeMillis() - lastLocation.time
            // E.g. a fix 120000 ms old lies within 0..300000 and is used; a fix stamped in the
            // future gives a negative age and a new fix is requested.
            if (tempoAbsoluto in 0..(1000 * 60 * 5)) {
                localizacao = lastLocation

                if (temPermissaoLocalizacao()) {
                    mapa.isMyLocationEnabled = true
                }

                centralizarNaLocalizacao()
            } else {
                iniciarLocalizacao()
            }
        }
    }

    /**
     * A failed connection falls back to the city center.
     */
    override fun onConnectionFailed(result: ConnectionResult) {
        carregarCidade()
    }

    /**
     * Flags are reset so the instance starts unframed in viewing mode; iniciarServicos must run
     * before onStart connects the client.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.carregamentoConcluido = false
        this.modo = DenunciasFragment.ModoMapa.VISUALIZACAO

        this.localPesquisado = false
        this.mapaEnquadrado = false

        iniciarServicos()
    }

    override fun onStart() {
        super.onStart()
        // Each connection calls onConnected, which starts location only if the map is ready and no
        // fix is stored.
        googleApiClient.connect()
    }

    override fun onStop() {
        super.onStop()
        // Location updates stop and the client disconnects while the fragment is stopped.
        pararLocalizacao()
        googleApiClient.disconnect()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Every queued and running call of this fragment's HTTP client is cancelled, and a pending
        // map refresh is dropped.
        httpClient.dispatcher().cancelAll()
        handler.removeCallbacks(atualizaMapaRunnable)
    }

    /**
     * Gives each unclustered marker the improvement icon when benfeitoria is true and the report
     * icon otherwise; clusters keep the default rendering. Both bitmaps are built once per
     * renderer.
     */
    class DenunciaRenderer(context: Context,
                           map: GoogleMap,
                           clusterManager: ClusterManager<DenunciaItem>
    ) : DefaultClusterRenderer<DenunciaItem>(context, map, clusterManager) {

        private val iconeDenuncia = DrawableUtils.getBitmap(context, R.drawable.ic_denuncia_mapa)
        private val iconeBenfeitoria = DrawableUtils.getBitmap(context, R.drawable.ic_benfeitoria_mapa)

        override fun onBeforeClusterItemRendered(item: DenunciaItem, markerOptions: MarkerOptions) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(if (item.denuncia.benfeitoria == true) this.iconeBenfeitoria else this.iconeDenuncia))
        }
    }

    /**
     * Adapts a DenunciaLocal to the clustering library; the position is built from its latitude
     * and longitude on each call, and title and snippet are empty.
     */
    class DenunciaItem(ponto: DenunciaLocal) : ClusterItem {

        val denuncia: DenunciaLocal = ponto

        override fun getPosition(): LatLng {
            return LatLng(denuncia.latitude, denuncia.longitude)
        }

        override fun getTitle(): String {
            return ""
        }

        override fun getSnippet(): String {
            return ""
        }
    }

}
