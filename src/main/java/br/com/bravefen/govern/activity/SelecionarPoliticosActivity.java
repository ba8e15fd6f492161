/*
 * Lets the user choose politicians of one city and returns them as the politicos extra. The city
 * comes from Session, preferring a selected city over the user's own. When neither exists, the
 * picker screen opens at start; a city chosen there is saved as the selected city and reloads the
 * list. The list comes from CityApi.getPoliticians, politicians whose ids appear in the incoming
 * politicos integer extra start selected, and taps toggle selection in place. Failed loads show a
 * snackbar with a retry action.
 */
package br.com.bravefen.govern.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.adapter.PoliticoAdapter;
import br.com.bravefen.govern.model.Politico;
import br.com.bravefen.govern.network.Session;
import br.com.bravefen.govern.politico.City;
import br.com.bravefen.govern.service.CityApi;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class SelecionarPoliticosActivity extends BaseActivity {

	private CityApi apiService;

	private CoordinatorLayout coordinatorLayout;
	private EditText buscaEditText;
	private Button cidadeButton;
	private RecyclerView politicosRecycler;
	private ProgressBar progressBar;

	private City cidade;
	private PoliticoAdapter politicosAdapter;

	/**
	 * The selected city wins over the user's city, so a city picked earlier through this screen
	 * takes precedence.
	 */
	private void carregarCidade() {
		City cidadeSalva = Session.getSelectedCity(getApplicationContext());
		cidade = cidadeSalva == null ? Session.getUserCity(getApplicationContext()) : cidadeSalva;
	}

	private void setupLayout() {
		// Keeps the keyboard closed on entry even when the search field takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_selecionar_politicos);
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);

		Button cancelar = (Button) findViewById(R.id.cancelar);
		cancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		Button concluir = (Button) findViewById(R.id.selecionar);
		concluir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// Returned under the same politicos key that the caller uses for the ids it passes
				// in.
				data.putExtra("politicos", politicosAdapter.getSelecionados());
				setResult(RESULT_OK, data);
				finish();
			}
		});

		cidadeButton = (Button) findViewById(R.id.selecionarCidade);
		// cidade, when there is one, must already be loaded here, which is why carregarCidade runs
		// before setupLayout in onCreate.
		if (cidade != null) {
			cidadeButton.setText(cidade.getNomeCidade());
		}
		cidadeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirSelecaoCidade();
			}
		});

		buscaEditText = (EditText) findViewById(R.id.buscaPoliticos);
		buscaEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				filtrarPoliticos();
			}
		});

		politicosAdapter = new PoliticoAdapter(new PoliticoAdapter.PoliticoClickListener() {
			@Override
			public void onPoliticoClick(Politico politico, int position) {
				politico.inverteSelecao();
				// Only the tapped row is rebound, and change animations are turned off on the
				// animator below, so the row updates without a cross-fade.
				politicosAdapter.notifyItemChanged(position);
			}
		}, R.layout.item_politico_selecao);
		DefaultItemAnimator animator = new DefaultItemAnimator();
		animator.setSupportsChangeAnimations(false);
		politicosRecycler = (RecyclerView) findViewById(R.id.politicos);
		politicosRecycler.setHasFixedSize(true);
		politicosRecycler.setLayoutManager(new LinearLayoutManager(this));
		politicosRecycler.setItemAnimator(animator);
		politicosRecycler.setAdapter(politicosAdapter);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	private void carregarPoliticos() {
		// The spinner replaces the list until a successful response arrives; on failure it stays
		// visible behind the snackbar.
		progressBar.setVisibility(View.VISIBLE);
		politicosRecycler.setVisibility(View.GONE);
		apiService.getPoliticians(cidade.getIdCidade()).enqueue(new retrofit2.Callback<List<Politico>>() {
			@Override
			public void onResponse(retrofit2.Call<List<Politico>> call, Response<List<Politico>> response) {
				if (!response.isSuccessful()) {
					onFailure(call, null);
				} else {
					List<Politico> politicosResponse = response.body();
					ArrayList<Politico> politicos = new ArrayList<>(politicosResponse);
					// The caller is expected to pass the ids of already chosen politicians as a
					// politicos integer list extra; each returned politician whose id is in it
					// starts selected.
					ArrayList<Integer> selecionados = getIntent().getIntegerArrayListExtra("politicos");
					for (Politico politico : politicos) {
						if (selecionados.contains(politico.getIdPolitico())) {
							politico.setSelecionado(true);
						}
					}
					politicosAdapter.setPoliticos(politicos);

					progressBar.setVisibility(View.GONE);
					politicosRecycler.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(retrofit2.Call<List<Politico>> call, Throwable t) {
				if (!call.isCanceled()) {
					if (t != null) {
						t.printStackTrace();
					}

					Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.erro_consulta_politicos, Snackbar.LENGTH_INDEFINITE);
					snackbar.setAction(R.string.tentar_novamente, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Retry reads cidade again, so it loads whichever city is current when
							// the action is tapped.
							carregarPoliticos();
						}
					});
					snackbar.show();
				}
			}
		});
	}

	private void abrirSelecaoCidade() {
		Intent cidadeIntent = new Intent(this, SelecionarCidadeActivity.class);
		// Request code 1 is matched in onActivityResult.
		startActivityForResult(cidadeIntent, 1);
	}

	private void filtrarPoliticos() {
		String nome = buscaEditText.getText().toString().trim();
		// Filters by the trimmed name alone; both other arguments are fresh empty lists.
		politicosAdapter.filter(nome, new ArrayList<Integer>(), new ArrayList<Integer>());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1: {
				// A cancelled pick changes nothing, so when there was no earlier city, no list is
				// loaded.
				if (resultCode == RESULT_OK) {
					City cidade = (City) data.getSerializableExtra("cidade");
					// Saving makes carregarCidade prefer this city the next time the screen opens.
					Session.saveSelectedCity(getApplicationContext(), cidade);
					this.cidade = cidade;
					cidadeButton.setText(cidade.getNomeCidade());
					carregarPoliticos();
				}
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// apiService must exist before carregarPoliticos runs, and setupLayout must run before it
		// too, because the load touches progressBar and politicosRecycler.
		apiService = retrofit.create(CityApi.class);
		carregarCidade();
		setupLayout();
		// Without any city there is no list to load yet, so the city picker opens first.
		if (cidade == null) {
			abrirSelecaoCidade();
		} else {
			carregarPoliticos();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
