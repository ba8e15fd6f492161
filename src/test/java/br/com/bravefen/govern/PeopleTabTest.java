/*
 * Tests the people tab of MainActivity against a local backend. The setup starts the backend,
 * signs in, opens the tab through the bottom navigation and waits for the popular-people heading.
 * It then keeps the tab's root view and its PessoaAdapter for the tests. The tests cover the
 * minimum search length, the debounce, the empty result's invite action, and follow toggles made
 * from a row or from an opened profile whose result the tab applies. await and profile are shared
 * helpers from ProfileTest.
 */
package br.com.bravefen.govern;

import static br.com.bravefen.govern.ProfileTest.await;
import static br.com.bravefen.govern.ProfileTest.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.MainActivity;
import br.com.bravefen.govern.activity.PerfilUsuarioActivity;
import br.com.bravefen.govern.adapter.PessoaAdapter;

/** Job 18: the People tab (PeopleFragment in MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class PeopleTabTest {

    private GovernBackend backend;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private View tab;
    private PessoaAdapter adapter;

    @Before
    public void openTab() throws Exception {
        // The backend must be up before signIn and before the tab loads its list.
        backend = TestSupport.startBackend();
        TestSupport.signIn("token-ana");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation).findViewById(R.id.pessoas).performClick();
        await(main, app.getString(R.string.pessoas_mais_populares));
        // The tab is whatever fragment sits in R.id.content. Later lookups search its view, not
        // the whole activity.
        tab = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        adapter = (PessoaAdapter) ((RecyclerView) tab.findViewById(R.id.pessoas)).getAdapter();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Gives null for a row that is not laid out. The tests use only positions 0 to 2 of the short
     * list, which are all on screen.
     */
    private View row(int position) {
        return ((RecyclerView) tab.findViewById(R.id.pessoas)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void popularThenSearchFromThreeLettersAfterTheDebounce() throws Exception {
        // With no search text, the tab lists three popular people.
        assertEquals(3, adapter.getItemCount());
        assertEquals("Bruno Oliveira", adapter.getPessoas().get(0).getNomeUsuario());

        EditText busca = tab.findViewById(R.id.buscaPessoas);
        // Two characters are below the three-letter minimum: a hint asks for 1 more character and
        // the list is cleared.
        busca.setText("ca");
        await(main, app.getString(R.string.informe_mais_n_caracteres, 1));
        assertEquals(0, adapter.getItemCount());
        // 600 ms after the third letter the list is still empty, so the search has not yet landed;
        // the single match arrives later.
        busca.setText("car");
        TestSupport.settle(600);
        assertEquals(0, adapter.getItemCount());
        TestSupport.waitUntil(() -> adapter.getItemCount() == 1);
        assertEquals("Carla Mendes", adapter.getPessoas().get(0).getNomeUsuario());

        // A search with no match shows the empty message and an invite button. The button starts a
        // chooser that wraps an ACTION_SEND intent.
        busca.setText("xyz");
        await(main, app.getString(R.string.nenhuma_pessoa_encontrada));
        await(main, app.getString(R.string.convidar_amigos)).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void followPerRowAndTheOpenedProfileUpdatesTheRow() throws Exception {
        // Row 0 starts out followed, so its button unfollows. Both the adapter's item and the
        // backend's profile 2 then report not following.
        row(0).findViewById(R.id.seguir).performClick();
        await(main, "Você deixou de seguir Bruno");
        assertFalse(adapter.getPessoas().get(0).getEstaSeguindo());
        assertFalse(profile(2).getEstaSeguindo());

        // Opens row 1's profile and unfollows there. The back press leaves a result, which is
        // handed to main by hand so that the tab updates row 1.
        row(1).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        PerfilUsuarioActivity perfil = Robolectric.buildActivity(PerfilUsuarioActivity.class, opened).setup().get();
        await(perfil, "Seguindo Carla").performClick();
        await(perfil, "Seguir Carla");
        perfil.onBackPressed();
        shadowOf(main).receiveResult(opened, shadowOf(perfil).getResultCode(), shadowOf(perfil).getResultIntent());
        assertFalse(adapter.getPessoas().get(1).getEstaSeguindo());

        // With the backend stopped, the follow call fails: the error appears and row 2 keeps its
        // earlier following state.
        backend.stop();
        row(2).findViewById(R.id.seguir).performClick();
        await(main, app.getString(R.string.erro_seguir));
        assertEquals(true, adapter.getPessoas().get(2).getEstaSeguindo());
    }
}
