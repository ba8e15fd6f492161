/*
 * Tests the More tab of MainActivity: its profile card and contact lines, the screens its entries
 * start, the round trip to change the city, logout, and opening with no stored session. Every test
 * starts from the @Before state: backend up, signed in, main built and switched to the More tab.
 * text reads a TextView by id. click clicks a view and returns the next activity recorded on the
 * application shadow, or null if the click started none.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.EscolherCidadeVotacaoActivity;
import br.com.bravefen.govern.activity.IntroActivity;
import br.com.bravefen.govern.activity.MainActivity;
import br.com.bravefen.govern.activity.PerfilUsuarioActivity;
import br.com.bravefen.govern.activity.QuemSomosActivity;
import br.com.bravefen.govern.activity.SplashScreenActivity;
import br.com.bravefen.govern.network.Session;
import br.com.bravefen.govern.politico.City;
import br.com.bravefen.govern.service.CityApi;
import br.com.bravefen.govern.notification.FirebaseDeleteTokenService;
import com.google.firebase.iid.FirebaseInstanceId;

/** Job 25: the More tab (profile card, city change, about, intro, terms, share, contact, logout). */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    private GovernBackend backend;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void openTheMoreTab() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.signIn("token-ana");
        // Built after sign-in, so the card is filled from the signed-in user's stored session.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.mais_opcoes);
        // Lets the tab's fragment attach and fill its views before any test reads them.
        TestSupport.settle(300);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private Intent click(int id) {
        main.findViewById(id).performClick();
        // Robolectric removes the returned start from its queue, so each call sees only what its
        // own click started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void cardAndEntriesOpenTheirScreens() throws Exception {
        assertEquals("Ana Souza", text(R.id.nomeUsuario));
        assertEquals("São Paulo", text(R.id.cidade));
        assertEquals("+55 11 90000-0000", text(R.id.telefoneContato));
        assertEquals("contato@app.example", text(R.id.emailContato));

        Intent profile = click(R.id.editarPerfil);
        assertEquals(PerfilUsuarioActivity.class.getName(), profile.getComponent().getClassName());
        // 1 is the signed-in user's id, so the card edits that user's own profile.
        assertEquals(1, profile.getIntExtra("idUsuario", 0));
        assertEquals(QuemSomosActivity.class.getName(), click(R.id.quemSomos).getComponent().getClassName());
        assertEquals(IntroActivity.class.getName(), click(R.id.primeirosPassos).getComponent().getClassName());
        Intent share = click(R.id.compartilharApp);
        // Sharing starts a chooser. The text is in the intent it wraps, and it is the fixed share
        // string.
        assertEquals(app.getString(R.string.compartilhar_app_texto),
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void changeCityAsksThenShowsTheChosenCity() throws Exception {
        // Changing the city first asks for confirmation in a dialog. Only its positive button goes
        // on to the city screen.
        main.findViewById(R.id.trocarCidade).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(100);
        Intent choose = shadowOf(app).getNextStartedActivity();
        assertEquals(EscolherCidadeVotacaoActivity.class.getName(), choose.getComponent().getClassName());
        // The flag asks the city screen to return the chosen city as a result, which the test
        // supplies itself below.
        assertTrue(choose.getBooleanExtra("returnCidade", false));

        // The city is taken from the test backend so that it has the shape the app reads. The card
        // must then show its name in place of the session's city.
        City campinas = TestSupport.retrofit().create(CityApi.class).getCityByCoordinates(-22.9, -47.06).execute().body();
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("cidade", campinas));
        assertEquals("Campinas", text(R.id.cidade));
    }

    @Test
    public void logoutClearsTheSessionDeletesThePushTokenAndRestarts() throws Exception {
        // Read before logout so that the final wait can see the token change.
        String token = FirebaseInstanceId.getInstance().getToken();
        // One click on logout starts the splash screen, clears the stored token and finishes main.
        assertEquals(SplashScreenActivity.class.getName(), click(R.id.sair).getComponent().getClassName());
        assertNull(Session.getTokenId(app));
        assertTrue(main.isFinishing());

        // The service start is only recorded. The test builds the service and runs startCommand
        // itself, then waits until the instance hands out a different token, which shows the old
        // one was deleted.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FirebaseDeleteTokenService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(FirebaseDeleteTokenService.class, service).create().startCommand(0, 1);
        TestSupport.waitUntil(() -> !token.equals(FirebaseInstanceId.getInstance().getToken()));
    }

    /** Main opened with no stored session (a link does that) still shows the tab, its card empty. */
    @Test
    public void opensWithNoStoredUserOrCity() throws Exception {
        // Clearing the session before main is built leaves the card with no stored user or city.
        Session.logout(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.mais_opcoes);
        TestSupport.settle(300);
        // The contact lines still show, so they do not depend on the stored session.
        assertEquals("+55 11 90000-0000", text(R.id.telefoneContato));
        assertEquals("", text(R.id.nomeUsuario));
        // With no stored user, the edit-profile entry starts nothing, so click returns null.
        assertNull(click(R.id.editarPerfil));
    }
}
