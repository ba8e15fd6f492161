/*
 * Drives the politicians tab of the main screen against a backend started fresh for each test,
 * with the user signed in before each test and the backend stopped after. openTab builds
 * MainActivity and lets its first loads settle. It then switches the bottom navigation to the tab
 * and caches the tab's root view and list. texts and search read the name in each laid-out row
 * after letting the looper run briefly. Screens the tab launches are not run by Robolectric: their
 * intents are taken from the shadow application, the screens are built by hand, and their results
 * are handed back to MainActivity with receiveResult.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.FiltroPoliticoActivity;
import br.com.bravefen.govern.activity.MainActivity;
import br.com.bravefen.govern.activity.ResumoPoliticoActivity;
import br.com.bravefen.govern.activity.SelecionarCidadeActivity;
import br.com.bravefen.govern.model.Politico;
import br.com.bravefen.govern.network.Session;
import br.com.bravefen.govern.politico.City;
import br.com.bravefen.govern.service.CityApi;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

/** Job 19: the politicians tab of the main shell, its name filter, city choice and position/party filter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PoliticiansTabTest {

    private GovernBackend backend;
    /**
     * The application serves two purposes: its shadow records every started activity, and it
     * resolves string resources for the expected messages.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Both views are assigned only in openTab, so every test must call it before using them.
     */
    private View tab;
    private RecyclerView list;

    @Before
    public void startBackend() throws Exception {
        backend = TestSupport.startBackend();
        // Every test in this class runs as the same signed-in user.
        TestSupport.signIn("token-ana");
    }

    @After
    public void stopBackend() {
        // Runs even when a test fails, so a backend paused by a test does not carry over into the
        // next test's setup.
        backend.stop();
    }

    /** Opens the politicians tab of the main shell, with the backend down when asked. */
    private void openTab(boolean backendDown) throws Exception {
        // setup() runs create, start and resume. The 500 ms settle lets the shell's own first
        // requests finish, so a later pause affects only what the tab asks for.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle(500);
        // The backend is paused after the shell has loaded and before the tab is selected, so the
        // tab's politicians request is the one that fails.
        if (backendDown) backend.pause();
        ((BottomNavigationViewEx) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.politicos);
        TestSupport.settle(100);
        // R.id.content holds the fragment the navigation has just put in place. Its view exists
        // only after the 100 ms settle has let the transaction run.
        tab = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        list = tab.findViewById(R.id.politicos);
    }

    /** The text of the view with the given id in each row shown. */
    static List<String> texts(RecyclerView list, int id) throws InterruptedException {
        // The short settle lets pending filter results and row binds reach the list before it is
        // read.
        TestSupport.settle(50);
        List<String> texts = new ArrayList<>();
        // getChildCount counts attached rows, not adapter items, so a row scrolled out of view
        // would be missed. The lists here are short enough to fit on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private List<String> search(String query) throws InterruptedException {
        ((EditText) tab.findViewById(R.id.buscaPoliticos)).setText(query);
        return texts(list, R.id.nomePolitico);
    }

    @Test
    public void listsTheCityPoliticiansFiltersThemByPositionPartyAndNameAndOpensOne() throws Exception {
        openTab(false);
        // São Paulo, the city selected at sign-in, has three politicians; the wait also covers the
        // network round trip.
        TestSupport.waitUntil(() -> list.getChildCount() == 3);
        assertEquals(List.of("Helena Prado", "Ricardo Tavares", "Marina Lima"), texts(list, R.id.nomePolitico));
        assertEquals("São Paulo", ((Button) tab.findViewById(R.id.selecionarCidade)).getText().toString());

        main.findViewById(R.id.fab).performClick();
        // getNextStartedActivity removes the intent it returns, so each fab click must be followed
        // by its own call.
        Intent toFilter = shadowOf(app).getNextStartedActivity();
        assertEquals(FiltroPoliticoActivity.class.getName(), toFilter.getComponent().getClassName());
        // Before any filter has been applied, the positions extra is an empty list rather than
        // absent.
        assertEquals(List.of(), toFilter.getIntegerArrayListExtra("idCargos"));
        FiltroPoliticoActivity filtro = Robolectric.buildActivity(FiltroPoliticoActivity.class, toFilter).setup().get();
        Button filtrar = filtro.findViewById(R.id.filtrar);
        // The filter button becomes enabled only once the options have loaded; the failure test
        // checks that it stays disabled otherwise.
        TestSupport.waitUntil(filtrar::isEnabled);
        RecyclerView opcoes = filtro.findViewById(R.id.filtros);
        // The section titles "Cargo" and "Partido" are rows of the list too, so the index of a
        // title in this list is also the index of its row.
        List<String> titulos = texts(opcoes, R.id.titulo);
        assertEquals(List.of("Cargo", "Deputado Estadual", "Deputado Federal", "Governador", "Prefeito", "Senador",
                "Vereador", "Partido", "MVD", "PRC", "PTD"), titulos);
        for (String opcao : List.of("Prefeito", "Vereador", "PTD")) {
            opcoes.getChildAt(titulos.indexOf(opcao)).performClick();
        }
        filtrar.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filtro).getResultCode());
        Intent chosen = shadowOf(filtro).getResultIntent();
        // The two chosen positions come back as ids 1 and 2, and the chosen party as id 2.
        assertEquals(List.of(1, 2), chosen.getIntegerArrayListExtra("idCargos"));
        assertEquals(List.of(2), chosen.getIntegerArrayListExtra("idPartidos"));

        // Mayor or councillor, and of the PTD: Helena is a PRC mayor, Marina an MVD governor.
        shadowOf(main).receiveResult(toFilter, Activity.RESULT_OK, chosen);
        // Only Ricardo matches both filters.
        assertEquals(List.of("Ricardo Tavares"), texts(list, R.id.nomePolitico));
        // The name search applies on top of the position and party filters: Helena matches the
        // name but is already filtered out.
        assertEquals(List.of(), search("helena"));
        // Clearing the query brings back the filtered list, not every politician of the city.
        assertEquals(List.of("Ricardo Tavares"), search(""));

        main.findViewById(R.id.fab).performClick();
        // Reopening the filter carries the positions applied before, so they are preselected.
        assertEquals(List.of(1, 2), shadowOf(app).getNextStartedActivity().getIntegerArrayListExtra("idCargos"));

        // Row 0 is Ricardo. His Politico travels to the summary screen as a Serializable extra,
        // and its id is 2.
        list.getChildAt(0).performClick();
        Intent resumo = shadowOf(app).getNextStartedActivity();
        assertEquals(ResumoPoliticoActivity.class.getName(), resumo.getComponent().getClassName());
        assertEquals(2, ((Politico) resumo.getSerializableExtra("politico")).getIdPolitico());
    }

    @Test
    public void anotherCityIsSavedAndItsPoliticiansFoundIgnoringCaseAndAccents() throws Exception {
        openTab(false);
        tab.findViewById(R.id.selecionarCidade).performClick();
        Intent toCity = shadowOf(app).getNextStartedActivity();
        assertEquals(SelecionarCidadeActivity.class.getName(), toCity.getComponent().getClassName());
        // The city is taken from the backend's own city search (the first match for "Belo"), so
        // its id and name are those the app would get.
        City bh = TestSupport.retrofit().create(CityApi.class).searchCities("Belo").execute().body().get(0);
        // The city picker is not run; its result is built here in the shape it returns, under the
        // "cidade" extra.
        shadowOf(main).receiveResult(toCity, Activity.RESULT_OK, new Intent().putExtra("cidade", bh));

        TestSupport.waitUntil(() -> list.getChildCount() == 2);
        assertEquals(List.of("José Antônio Ferreira", "Luíza Rocha"), texts(list, R.id.nomePolitico));
        assertEquals("Belo Horizonte", ((Button) tab.findViewById(R.id.selecionarCidade)).getText().toString());
        // The choice is stored in Session, not only in the tab's state.
        assertEquals(3106200, Session.getSelectedCity(app).getIdCidade());
        // Accents and case are ignored, so "jose antonio" finds "José Antônio Ferreira".
        assertEquals(List.of("José Antônio Ferreira"), search("jose antonio"));
        // Surrounding spaces are trimmed and uppercase matches, so "  LUÍZA " finds "Luíza Rocha".
        assertEquals(List.of("Luíza Rocha"), search("  LUÍZA "));
    }

    @Test
    public void failedLoadsOfferRetryOrKeepFilteringOff() throws Exception {
        openTab(true);
        // The snackbar view exists only after the tab's failed load has shown it.
        TestSupport.waitUntil(() -> main.findViewById(R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.erro_consulta_politicos),
                ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());

        // The filter screen is built straight from an empty intent, with no positions extra, while
        // the backend is still paused.
        FiltroPoliticoActivity filtro = Robolectric.buildActivity(FiltroPoliticoActivity.class,
                new Intent(app, FiltroPoliticoActivity.class)).setup().get();
        // The wait lasts until at least two toasts have appeared after the failed loads. The
        // filter button must still be disabled then.
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() >= 2);
        assertFalse(filtro.<Button>findViewById(R.id.filtrar).isEnabled());

        backend.resume();
        // The snackbar's action retries the load; with the backend resumed, the three São Paulo
        // rows come back.
        main.findViewById(R.id.snackbar_action).performClick();
        TestSupport.waitUntil(() -> list.getChildCount() == 3);
    }
}
