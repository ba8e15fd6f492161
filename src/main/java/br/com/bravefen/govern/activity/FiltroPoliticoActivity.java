/*
 * Lets the user choose positions (cargos) and parties (partidos) as politician filters and returns
 * the chosen ids to the caller. Both lists are fetched at the same time and each is sorted on
 * arrival. Whichever response arrives second finds the other list non-null and calls bindAdapter.
 * That marks the ids passed in the "idCargos" and "idPartidos" extras as selected, fills the
 * RecyclerView and enables the filter button. Applying returns RESULT_OK with both id lists under
 * the same extra names, and the close icon returns RESULT_CANCELED.
 */
package br.com.bravefen.govern.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.adapter.FiltroPoliticoAdapter;
import br.com.bravefen.govern.model.Cargo;
import br.com.bravefen.govern.model.Partido;
import br.com.bravefen.govern.service.PartyApi;
import br.com.bravefen.govern.service.PositionApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FiltroPoliticoActivity extends BaseActivity {
    private PositionApi cargoService;
    /**
     * cargos and partidos stay null until their requests succeed; the null checks in the two
     * callbacks make sure the adapter is bound only after both have arrived.
     */
    private List<Cargo> cargos;
    private RecyclerView filtrosList;
    private Button filtrarButton;
    private FiltroPoliticoAdapter adapter;
    private PartyApi partidoService;
    private List<Partido> partidos;

    private void initServices() {
        this.cargoService = getRetrofit().create(PositionApi.class);
        this.partidoService = getRetrofit().create(PartyApi.class);
    }

    private void initViews() {
        setContentView(R.layout.activity_filtro_politico);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FiltroPoliticoActivity.this.cancelFilters();
            }
        });
        toolbar.setTitle(getString(R.string.filtros));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Change animations are turned off, so toggling a selection updates a row in place without
        // a cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);
        this.filtrosList = (RecyclerView) findViewById(R.id.filtros);
        this.filtrosList.setHasFixedSize(true);
        this.filtrosList.setLayoutManager(new LinearLayoutManager(this));
        this.filtrosList.setItemAnimator(itemAnimator);
        this.filtrarButton = (Button) findViewById(R.id.filtrar);
        this.filtrarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FiltroPoliticoActivity.this.applyFilters();
            }
        });
    }

    private void loadFilterOptions() {
        this.cargoService.getPositions().enqueue(new Callback<List<Cargo>>() {
            @Override
            public void onResponse(Call<List<Cargo>> call, Response<List<Cargo>> response) {
                if (response.isSuccessful()) {
                    FiltroPoliticoActivity.this.cargos = response.body();
                    // Sorting uses String.compareTo, which is case-sensitive, so for example
                    // "Senador" comes before "deputado" because upper-case letters sort first.
                    Collections.sort(FiltroPoliticoActivity.this.cargos, new Comparator<Cargo>() {
                        @Override
                        public int compare(Cargo c1, Cargo c2) {
                            return c1.getDescricaoCargo().compareTo(c2.getDescricaoCargo());
                        }
                    });
                    if (FiltroPoliticoActivity.this.partidos != null) {
                        FiltroPoliticoActivity.this.bindAdapter();
                        return;
                    }
                    return;
                }
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call<List<Cargo>> call, Throwable t) {
                // Cancelled calls show no toast. Any other failure, including a non-2xx reply
                // passed in with a null throwable, shows the position error, and bindAdapter is
                // never reached.
                if (!call.isCanceled()) {
                    if (t != null) {
                        t.printStackTrace();
                    }
                    Toast.makeText(FiltroPoliticoActivity.this, R.string.erro_carregar_cargos, Toast.LENGTH_LONG).show();
                }
            }
        });
        this.partidoService.getParties().enqueue(new Callback<List<Partido>>() {
            @Override
            public void onResponse(Call<List<Partido>> call, Response<List<Partido>> response) {
                if (response.isSuccessful()) {
                    FiltroPoliticoActivity.this.partidos = response.body();
                    Collections.sort(FiltroPoliticoActivity.this.partidos, new Comparator<Partido>() {
                        @Override
                        public int compare(Partido p1, Partido p2) {
                            return p1.getSiglaPartido().compareTo(p2.getSiglaPartido());
                        }
                    });
                    // Mirrors the cargos callback, so bindAdapter runs exactly once, from
                    // whichever request finishes last.
                    if (FiltroPoliticoActivity.this.cargos != null) {
                        FiltroPoliticoActivity.this.bindAdapter();
                        return;
                    }
                    return;
                }
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call<List<Partido>> call, Throwable t) {
                if (!call.isCanceled()) {
                    if (t != null) {
                        t.printStackTrace();
                    }
                    Toast.makeText(FiltroPoliticoActivity.this, R.string.erro_carregar_partidos, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void cancelFilters() {
        setResult(RESULT_CANCELED);
        finish();
    }

    // Runs once both cargos and partidos are loaded
    private void bindAdapter() {
        // Selection is stored on the model objects themselves, and the adapter reads it back
        // through isSelecionado. Example: an extra of [3, 7] marks the cargos with ids 3 and 7,
        // and ids that match nothing are ignored.
        if (getIntent().hasExtra("idCargos")) {
            ArrayList<Integer> idCargos = getIntent().getIntegerArrayListExtra("idCargos");
            for (Cargo cargo : this.cargos) {
                if (idCargos.contains(cargo.getIdCargo())) {
                    cargo.setSelecionado(true);
                }
            }
        }
        if (getIntent().hasExtra("idPartidos")) {
            ArrayList<Integer> idPartidos = getIntent().getIntegerArrayListExtra("idPartidos");
            for (Partido partido : this.partidos) {
                if (idPartidos.contains(partido.getIdPartido())) {
                    partido.setSelecionado(true);
                }
            }
        }
        this.adapter = new FiltroPoliticoAdapter(this, this.cargos, this.partidos);
        this.filtrosList.setAdapter(this.adapter);
        this.filtrarButton.setEnabled(true);
    }

    /**
     * Walks the adapter's items in their list order and skips any entry that is neither a Cargo
     * nor a Partido. Both extras are always set, and either list may be empty when nothing is
     * selected.
     */
    private void applyFilters() {
        ArrayList<Integer> idCargos = new ArrayList<>();
        ArrayList<Integer> idPartidos = new ArrayList<>();
        for (Object item : this.adapter.getItems()) {
            if (item instanceof Cargo) {
                Cargo cargo = (Cargo) item;
                if (cargo.isSelecionado()) {
                    idCargos.add(cargo.getIdCargo());
                }
            } else if (item instanceof Partido) {
                Partido partido = (Partido) item;
                if (partido.isSelecionado()) {
                    idPartidos.add(partido.getIdPartido());
                }
            }
        }
        Intent data = new Intent();
        data.putExtra("idCargos", idCargos);
        data.putExtra("idPartidos", idPartidos);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Services and views must exist before loadFilterOptions, because its callbacks use both
        // the API objects and filtrosList.
        initServices();
        initViews();
        loadFilterOptions();
    }
}
