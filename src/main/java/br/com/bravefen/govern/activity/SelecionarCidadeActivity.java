/*
 * Lets the user pick a city. The list starts with the city saved in Session, and typing three or
 * more characters searches the server through CityApi and replaces the list with the results. Each
 * new query cancels the previous call, and callbacks of cancelled calls are ignored, so one search
 * at a time updates the list. Tapping a city returns it as the cidade extra, while the cancel
 * button returns a cancelled result.
 */
package br.com.bravefen.govern.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.adapter.CidadeAdapter;
import br.com.bravefen.govern.network.Session;
import br.com.bravefen.govern.politico.City;
import br.com.bravefen.govern.service.CityApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Collections;
import java.util.List;

public class SelecionarCidadeActivity extends BaseActivity implements CidadeAdapter.CidadeListener {

	/**
	 * The latest search call, or null when none is pending; it is reset on success or on a failure
	 * that was not a cancellation.
	 */
	private Call<List<City>> pendingCall;
	private CityApi apiService;

	private City cidadeAtual;
	private CidadeAdapter cidadesAdapter;

	/**
	 * Example: typing "Sa" (two characters) does nothing, so the list keeps whatever it last
	 * showed; "Sao" starts a search; clearing the field shows the saved city again.
	 */
	private void filtrarCidades(String query) {
		if (query.isEmpty()) {
			// A search still running would replace the current city when it answers.
			if (pendingCall != null) {
				pendingCall.cancel();
			}
			mostrarCidadeAtual();
		} else if (query.length() >= 3) {
			buscarCidades(query);
		}
	}

	private void buscarCidades(String query) {
		if (pendingCall != null) {
			pendingCall.cancel();
			pendingCall = null;
		}
		pendingCall = apiService.searchCities(query);
		pendingCall.enqueue(new Callback<List<City>>() {
			@Override
			public void onResponse(Call<List<City>> call, Response<List<City>> response) {
				if (!response.isSuccessful()) {
					// An HTTP error status is routed to onFailure with a null throwable, so both
					// cases show the same toast.
					onFailure(call, null);
				} else {
					pendingCall = null;
					List<City> cidades = response.body();
					cidadesAdapter.setCidades(cidades);
				}
			}

			@Override
			public void onFailure(Call<List<City>> call, Throwable t) {
				// Cancelled calls stay silent, since a newer query or the activity's destruction
				// caused them.
				if (!call.isCanceled()) {
					pendingCall = null;
					Toast.makeText(SelecionarCidadeActivity.this, R.string.erro_consulta_cidade, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void setupLayout() {
		setContentView(R.layout.activity_selecionar_cidade);

		Button cancelar = (Button) findViewById(R.id.cancelar);
		cancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		EditText buscaEditText = (EditText) findViewById(R.id.buscaCidade);
		buscaEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				filtrarCidades(s.toString().trim());
			}
		});

		cidadesAdapter = new CidadeAdapter(this);
		RecyclerView cidadesRecyler = (RecyclerView) findViewById(R.id.cidades);
		cidadesRecyler.setHasFixedSize(true);
		cidadesRecyler.setLayoutManager(new LinearLayoutManager(this));
		cidadesRecyler.setAdapter(cidadesAdapter);
	}

	private void mostrarCidadeAtual() {
		// Without a saved city the list keeps its current content.
		if (cidadeAtual != null) {
			cidadesAdapter.setCidades(Collections.singletonList(cidadeAtual));
		}
	}

	@Override
	public void onCidadeClick(City cidade) {
		Intent data = new Intent();
		data.putExtra("cidade", cidade);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apiService = retrofit.create(CityApi.class);

		setupLayout();

		cidadeAtual = Session.getUserCity(getApplicationContext());
		mostrarCidadeAtual();
	}
}
