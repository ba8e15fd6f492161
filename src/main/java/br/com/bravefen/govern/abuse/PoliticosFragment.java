/*
 * Lists the politicians of one city, loaded from CityApi, and filters them locally by a search
 * text and by the cargo and partido id lists picked in a filter screen. The city comes from the
 * session in onCreate, so it must be set before onCreateView writes its name on the button and
 * starts the first load. Two activity results feed back into shared state. Request code 1 replaces
 * the city, saves it and reloads, and request code 2 replaces the id lists and refilters. Only the
 * latest request is kept in politicosRequest, and onDestroy cancels everything still running on
 * the fragment's own HTTP client.
 */
package br.com.bravefen.govern.abuse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.adapter.PoliticoAdapter;
import br.com.bravefen.govern.activity.FiltroPoliticoActivity;
import br.com.bravefen.govern.activity.ResumoPoliticoActivity;
import br.com.bravefen.govern.activity.SelecionarCidadeActivity;
import br.com.bravefen.govern.fragment.BaseFragment;
import br.com.bravefen.govern.model.Politico;
import br.com.bravefen.govern.network.NetworkProvider;
import br.com.bravefen.govern.network.Session;
import br.com.bravefen.govern.politico.City;
import br.com.bravefen.govern.service.CityApi;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.util.ArrayList;
import java.util.List;

public class PoliticosFragment extends BaseFragment {

    /**
     * Start as empty lists in onCreate and are replaced by the filter screen's result; onFabClick
     * sends them back to that screen as the current selection.
     */
    private ArrayList<Integer> cargoIds, partidoIds;
    private City city;
    private PoliticoAdapter politicosAdapter;
    private RecyclerView politicosRecyclerView;
    private ProgressBar progressBar;
    private OkHttpClient httpClient;
    private CityApi cityService;
    private Button selecionarCidadeButton;
    private EditText searchField;
    private Call<List<Politico>> politicosRequest;

    /**
     * Rebuilds the visible list from the adapter's full data using the trimmed search text. For
     * example, "  ana " filters by "ana" together with the current id lists.
     */
    private void filterPoliticos() {
        String query = searchField.getText().toString().trim();
        politicosAdapter.filter(query, cargoIds, partidoIds);
    }

    /**
     * Must only be called after onCreateView has found the progress bar and list, because it
     * touches both views before the request starts.
     */
    private void loadPoliticos() {
        progressBar.setVisibility(View.VISIBLE);
        politicosRecyclerView.setVisibility(View.GONE);

        // Carrega os políticos do servidor, cancelando a carga anterior ainda em andamento
        if (politicosRequest != null) politicosRequest.cancel();
        // Fetches the politicians of whichever city is current when the call is made, so a reload
        // after a city change uses the new id.
        Call<List<Politico>> request = cityService.getPoliticians(city.getIdCidade());
        politicosRequest = request;
        request.enqueue(new Callback<List<Politico>>() {

            @Override
            public void onResponse(Call<List<Politico>> call, Response<List<Politico>> response) {
                if(!response.isSuccessful()) {
                    // A non-successful HTTP status is treated as a failure with no throwable. The
                    // call is not cancelled, so the error snackbar is shown.
                    onFailure(call, null);
                } else {
                    ArrayList<Politico> data = new ArrayList(response.body());
                    // On success the adapter receives a new list and the spinner is swapped for
                    // the list; on failure the spinner stays visible until a retry succeeds.
                    politicosAdapter.setPoliticos(data);

                    progressBar.setVisibility(View.GONE);
                    politicosRecyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<List<Politico>> call, Throwable e) {
                // Requests cancelled in onDestroy or by a newer load end here and must not show a
                // snackbar.
                if (call.isCanceled()) {
                    return;
                }

                if(e != null) {
                    e.printStackTrace();
                }

                // A view pode já ter sido destruída quando a resposta chega
                View view = getView();
                if (view == null) {
                    return;
                }

                Snackbar snackbar = Snackbar.make(
                        view, getString(R.string.erro_consulta_politicos), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.tentar_novamente, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry runs the whole load again, cancelling any request still pending.
                        loadPoliticos();
                    }
                });
                snackbar.show();
            }

        });
    }

    private void openCitySelector() {
        Intent intent = new Intent(getContext(), SelecionarCidadeActivity.class);
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void loadCity() {
        // Determina qual cidade carregar os representantes
        City selectedCity = Session.getSelectedCity(getContext());
        // Falls back to the user's own city when no city has been chosen in the session.
        if (selectedCity == null) {
            selectedCity = Session.getUserCity(getContext());
        }

        city = selectedCity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_politicos, container, false);

        selecionarCidadeButton = view.findViewById(R.id.selecionarCidade);

        // Configura o botão de seleção de cidade
        selecionarCidadeButton.setText(city.getNomeCidade());
        selecionarCidadeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCitySelector();
            }
        });

        // Campo de busca por nome de político
        searchField = view.findViewById(R.id.buscaPoliticos);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                filterPoliticos();
            }
        });

        politicosAdapter = new PoliticoAdapter(
                new PoliticoAdapter.PoliticoClickListener() {
                    @Override
                    public void onPoliticoClick(Politico politico, int position) {
                        Intent intent = new Intent(getContext(), ResumoPoliticoActivity.class);
                        intent.putExtra(ResumoPoliticoActivity.Companion.getPoliticoExtraKey(), politico);
                        startActivity(intent);
                    }
                }, R.layout.item_politico
        );

        // Mantém os itens sem animação
        DefaultItemAnimator animator = new DefaultItemAnimator();
        // Only change animations are turned off; add, remove and move animations still run.
        animator.setSupportsChangeAnimations(false);

        politicosRecyclerView = view.findViewById(R.id.politicos);
        // Tells the RecyclerView that adapter updates do not change its own size, so it can skip a
        // full relayout.
        politicosRecyclerView.setHasFixedSize(true);
        politicosRecyclerView.setLayoutManager(
                new LinearLayoutManager(getContext()));
        politicosRecyclerView.setItemAnimator(animator);
        politicosRecyclerView.setAdapter(politicosAdapter);

        progressBar = view.findViewById(R.id.progressBar);

        loadPoliticos();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Resultado do SelecionarCidadeActivity
            if (resultCode == Activity.RESULT_OK) {
                City city = (City) data.getSerializableExtra("cidade");

                // Saving the city makes loadCity prefer it over the user's city the next time the
                // fragment is created.
                Session.saveSelectedCity(getContext(), city);

                this.city = city;
                selecionarCidadeButton.setText(city.getNomeCidade());

                // Reloads because the politician list depends on the city, while the search text
                // and id filters are left as they were.
                loadPoliticos();
            }
        } else if (requestCode == 2) {
            // Resultado do FiltroPoliticoActivity
            if (resultCode == Activity.RESULT_OK) {
                // Keys must match the extras written in onFabClick.
                cargoIds = data.getIntegerArrayListExtra("idCargos");
                partidoIds = data.getIntegerArrayListExtra("idPartidos");

                filterPoliticos();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean hasFab() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        httpClient = NetworkProvider.instance.createHttpClient(getContext());
        Retrofit retrofit = NetworkProvider.instance.createRetrofit(getContext(), httpClient);
        cityService = retrofit.create(CityApi.class);

        cargoIds = new ArrayList<>();
        partidoIds = new ArrayList<>();

        loadCity();
    }

    @Override
    public int getFabIcon() {
        return R.drawable.ic_filter_white;
    }

    @Override
    public void onFabClick() {
        Intent intent = new Intent(getContext(), FiltroPoliticoActivity.class);
        intent.putExtra("idCargos", cargoIds);
        intent.putExtra("idPartidos", partidoIds);

        // Request code 2 is matched in onActivityResult, which reads the same two keys.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling through the dispatcher stops every call made with this client; their
        // callbacks still reach onFailure, which returns early for cancelled calls.
        if (httpClient != null) httpClient.dispatcher().cancelAll();
    }

}
