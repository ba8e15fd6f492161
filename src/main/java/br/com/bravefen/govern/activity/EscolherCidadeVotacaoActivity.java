/*
 * Finds the city the user votes in, first from device location and otherwise through the manual
 * picker (SelecionarCidadeActivity), then lets the user confirm or choose another. onStart
 * connects the Google API client, onConnected calls requestLocation, and that uses a recent last
 * location or one fresh fix with a ten-second timeout. The coordinates go to the server's city
 * lookup, and the result is shown by showCidade. Confirming sends the city id, reloads the user,
 * stores user and city in Session, and then either returns the city to the caller or opens
 * MainActivity. The cidade field is shared by the timeout, the lookup, the picker result and the
 * save, and it stays null until one of them fills it.
 */
package br.com.bravefen.govern.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.model.CidadeRef;
import br.com.bravefen.govern.network.Session;
import br.com.bravefen.govern.politico.City;
import br.com.bravefen.govern.politico.User;
import br.com.bravefen.govern.service.CityApi;
import br.com.bravefen.govern.service.UserApi;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EscolherCidadeVotacaoActivity extends BaseActivity implements LocationListener {
    private GoogleApiClient apiClient;
    /**
     * Null until the coordinate lookup or the picker supplies a city; requestLocation and the
     * timeout both test it for null.
     */
    private City cidade;
    private CityApi cidadeService;
    private TextView cityNameView;
    private View contentView;
    private TextView currentCityLabel;
    private Handler handler;
    /**
     * Taken from the "returnCidade" extra (default false); finishWithCidade uses it to choose
     * between handing the city back and opening MainActivity.
     */
    private boolean returnCidade;
    private ProgressBar progressBar;
    /**
     * Posted on handler when a fresh fix is requested, and removed by onLocationChanged and
     * onStop.
     */
    private Runnable timeoutRunnable;
    private UserApi votacaoService;

    private void loadCidadeFromLocation(Location location) {
        // Any non-2xx reply is passed to onFailure with a null throwable, so every lookup failure
        // ends in the manual picker.
        this.cidadeService.getCityByCoordinates(location.getLatitude(), location.getLongitude()).enqueue(new Callback<City>() {
            @Override
            public void onResponse(Call<City> call, Response<City> response) {
                if (response.isSuccessful()) {
                    EscolherCidadeVotacaoActivity.this.cidade = response.body();
                    EscolherCidadeVotacaoActivity.this.showCidade();
                    return;
                }
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call<City> call, Throwable t) {
                if (t != null) {
                    t.printStackTrace();
                }
                EscolherCidadeVotacaoActivity.this.openSelecionarCidade();
            }
        });
    }

    private void initViews() {
        setContentView(R.layout.activity_escolher_cidade_votacao);
        this.currentCityLabel = (TextView) findViewById(R.id.voceEstaEm);
        this.contentView = findViewById(R.id.conteudo);
        ((Button) findViewById(R.id.nao)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EscolherCidadeVotacaoActivity.this.openSelecionarCidade();
            }
        });
        ((Button) findViewById(R.id.sim)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EscolherCidadeVotacaoActivity.this.saveCidade();
            }
        });
        this.cityNameView = (TextView) findViewById(R.id.nomeCidade);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    private void setupLocationClient() {
        this.cidadeService = getRetrofit().create(CityApi.class);
        this.votacaoService = getRetrofit().create(UserApi.class);
        this.handler = new Handler();
        // Fires ten seconds after a fresh location request. It stops the updates and opens the
        // picker only if no city has arrived yet, so a lookup that already finished is left alone.
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                LocationServices.FusedLocationApi.removeLocationUpdates(EscolherCidadeVotacaoActivity.this.apiClient,
                        EscolherCidadeVotacaoActivity.this);
                if (EscolherCidadeVotacaoActivity.this.cidade == null) {
                    EscolherCidadeVotacaoActivity.this.openSelecionarCidade();
                }
            }
        };
        // Connecting does nothing by itself: onStart calls connect, onConnected starts
        // requestLocation, and a failed connection goes straight to the picker. Suspension is
        // ignored.
        this.apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                EscolherCidadeVotacaoActivity.this.requestLocation();
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                EscolherCidadeVotacaoActivity.this.openSelecionarCidade();
            }
        }).addApi(LocationServices.API).build();
    }

    private void requestLocation() {
        // The guard keeps a city that was already found or picked from being replaced when the
        // client reconnects on a later onStart.
        if (this.cidade == null) {
            // Permission is requested only when both are missing; either one is enough to continue.
            boolean missingCoarsePermission = ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED;
            boolean missingFinePermission = ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED;
            if (missingCoarsePermission && missingFinePermission) {
                // Request code 2 is the one onRequestPermissionsResult looks for; after a grant it
                // calls this method again.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 2);
                return;
            }
            // Example: a fix taken 90 minutes ago is 5,400,000 ms old, more than the 3,600,000 ms
            // limit, so a fresh request is made; a fix taken 20 minutes ago goes straight to the
            // lookup.
            Location location = LocationServices.FusedLocationApi.getLastLocation(this.apiClient);
            // A last known location older than one hour is not used
            if (location == null || System.currentTimeMillis() - location.getTime() > 3600000L) {
                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setInterval(1000L);
                locationRequest.setFastestInterval(10000L);
                locationRequest.setMaxWaitTime(10000L);
                // Asks for a single fix at high accuracy.
                locationRequest.setNumUpdates(1);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, locationRequest, this);
                // The timeout equals the ten-second max wait, so if no fix arrives within it the
                // picker opens.
                this.handler.postDelayed(this.timeoutRunnable, 10000L);
                return;
            }
            loadCidadeFromLocation(location);
        }
    }

    /**
     * Expects cidade to be non-null; it shows the name, reveals the content and hides the progress
     * bar.
     */
    private void showCidade() {
        this.cityNameView.setText(this.cidade.getNomeCidade());
        this.contentView.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
    }

    private void openSelecionarCidade() {
        // Request code 1 ties the picker's answer to onActivityResult.
        startActivityForResult(new Intent(this, SelecionarCidadeActivity.class), 1);
    }

    /**
     * Swaps the content for the progress bar while the call runs. Only the city id is sent, so
     * cidade must be set. Success continues in finishWithCidade, and every failure calls
     * showSaveError.
     */
    private void saveCidade() {
        this.progressBar.setVisibility(View.VISIBLE);
        this.contentView.setVisibility(View.GONE);
        this.votacaoService.updateLocation(new CidadeRef(this.cidade.getIdCidade())).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    EscolherCidadeVotacaoActivity.this.finishWithCidade();
                    return;
                }
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (t != null) {
                    t.printStackTrace();
                }
                EscolherCidadeVotacaoActivity.this.showSaveError();
            }
        });
    }

    /**
     * Reloads the user after the update so that Session stores the server's current user together
     * with the chosen city. Both writes happen before the result intent or MainActivity, and the
     * screen finishes in either branch.
     */
    private void finishWithCidade() {
        this.votacaoService.getMe().enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful()) {
                    Session.saveUser(EscolherCidadeVotacaoActivity.this.getApplicationContext(), response.body());
                    Session.saveUserCity(EscolherCidadeVotacaoActivity.this.getApplicationContext(), EscolherCidadeVotacaoActivity.this.cidade);
                    Intent intent;
                    if (EscolherCidadeVotacaoActivity.this.returnCidade) {
                        intent = new Intent();
                        intent.putExtra("cidade", EscolherCidadeVotacaoActivity.this.cidade);
                        // The caller reads the city from the "cidade" extra.
                        EscolherCidadeVotacaoActivity.this.setResult(RESULT_OK, intent);
                    } else {
                        intent = new Intent(EscolherCidadeVotacaoActivity.this, MainActivity.class);
                        EscolherCidadeVotacaoActivity.this.startActivity(intent);
                    }
                    EscolherCidadeVotacaoActivity.this.finish();
                    return;
                }
                // A failed reload shows the same save error as a failed update, even though the
                // update itself succeeded.
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                if (t != null) {
                    t.printStackTrace();
                }
                EscolherCidadeVotacaoActivity.this.showSaveError();
            }
        });
    }

    /**
     * Restores the content view so the user can press the confirm button again.
     */
    private void showSaveError() {
        this.progressBar.setVisibility(View.GONE);
        this.contentView.setVisibility(View.VISIBLE);
        Toast.makeText(this, R.string.erro_salvar_cidade, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates and the timeout stop at the first fix before the city lookup starts; a failed
        // lookup opens the picker itself.
        LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
        this.handler.removeCallbacks(this.timeoutRunnable);
        loadCidadeFromLocation(location);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 (the picker) is handled here. A result other than RESULT_OK leaves
        // the screen as it was.
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK) {
            this.currentCityLabel.setText(getString(R.string.voce_selecionou));
            // The picker returns the city in the same "cidade" extra that this screen hands back
            // to its own caller.
            this.cidade = (City) data.getSerializableExtra("cidade");
            showCidade();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is read before the views and the client are set up, because finishWithCidade
        // needs it later.
        this.returnCidade = getIntent().getBooleanExtra("returnCidade", false);
        initViews();
        // This only builds the services and the client; the connection starts in onStart.
        setupLocationClient();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // If the client is not connected yet, onConnected will call requestLocation once it
            // connects.
            if (this.apiClient.isConnected()) {
                requestLocation();
            }
        } else {
            // A denied permission falls back to the manual picker.
            openSelecionarCidade();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting and removing the timeout together keep the timeout from opening the picker
        // while the screen is stopped.
        this.apiClient.disconnect();
        this.handler.removeCallbacks(this.timeoutRunnable);
    }
}
