/*
 * Tests how EscolherCidadeVotacaoActivity finds the voting city, either from the device's GPS fix
 * or from the SelecionarCidadeActivity picker, and then saves it. Location comes from
 * Robolectric's ShadowLocationManager: fix builds a Location of a given age, and the tests set it
 * as the last known fix or simulate it as an update. grantLocation grants the permissions the
 * screen asks for. shows waits until a city name is displayed with the content visible and the
 * progress hidden. Results are checked in Session, in the activity result, and by asking the
 * backend with the saved token; stopping the backend covers failed saves and failed lookups.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.EscolherCidadeVotacaoActivity;
import br.com.bravefen.govern.activity.MainActivity;
import br.com.bravefen.govern.activity.SelecionarCidadeActivity;
import br.com.bravefen.govern.network.Session;
import br.com.bravefen.govern.politico.City;
import br.com.bravefen.govern.service.UserApi;

/** Job 4: the voting city from the device location or the manual pick, confirmed and saved. */
@RunWith(RobolectricTestRunner.class)
public class VotingCityTest {

    /**
     * Every fix and every listener check uses the GPS provider.
     */
    private static final String GPS = LocationManager.GPS_PROVIDER;

    private GovernBackend backend;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's LocationManager, so fixes set here are what the activity reads.
     */
    private final ShadowLocationManager location =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    @Before
    public void startBackend() {
        backend = TestSupport.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static Location fix(double latitude, double longitude, long ageMillis) {
        Location fix = new Location(GPS);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix time is moved back by ageMillis; per the tests below, a fix a minute old is used
        // directly, while one over an hour old triggers a fresh update request.
        fix.setTime(System.currentTimeMillis() - ageMillis);
        return fix;
    }

    private void grantLocation() {
        // Grants coarse and fine location at the application level, before or after the screen
        // asks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static String text(Activity activity, int id) {
        // Reads a TextView's text by id; this overload searches from the window's decor view.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static EscolherCidadeVotacaoActivity escolher(Intent intent) {
        return Robolectric.buildActivity(EscolherCidadeVotacaoActivity.class, intent).setup().get();
    }

    /** Waits until the screen shows the city with "Sim"/"Não". */
    private static void shows(EscolherCidadeVotacaoActivity escolher, String cidade) throws Exception {
        // Waits on the name first, then checks that the content is shown and the progress bar
        // hidden, so a name set while still loading fails.
        TestSupport.waitUntil(() -> cidade.equals(text(escolher, R.id.nomeCidade)));
        assertEquals(View.VISIBLE, escolher.findViewById(R.id.conteudo).getVisibility());
        assertEquals(View.GONE, escolher.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void cityOfTheDeviceLocationConfirmedIsSavedAndOpensMain() throws Exception {
        // A user without a city, so no city is saved before the screen runs.
        TestSupport.signIn("token-sem-cidade");
        location.setLastKnownLocation(GPS, fix(-22.91, -47.06, 60_000)); // Campinas, a minute ago
        EscolherCidadeVotacaoActivity escolher = escolher(null);
        // Permission is not granted yet, so the screen requests it instead of reading the
        // location.
        TestSupport.settle(100);

        // Asks for location on request code 2; the user allows it.
        ShadowActivity.PermissionsRequest request = shadowOf(escolher).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        grantLocation();
        // Robolectric does not call back when a permission is granted, so the result is delivered
        // by hand; each 0 is PERMISSION_GRANTED, one for each requested permission.
        escolher.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {0, 0});

        shows(escolher, "Campinas");
        // A city found from the location is labelled with voce_esta_em; a picked city uses
        // voce_selecionou instead.
        assertEquals(app.getString(R.string.voce_esta_em), text(escolher, R.id.voceEstaEm));
        escolher.findViewById(R.id.sim).performClick();
        TestSupport.waitUntil(escolher::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The confirmed city id ends up in three places: the session city, the session user's
        // idCidade, and the backend.
        assertEquals(3509502, Session.getUserCity(app).getIdCidade());
        assertEquals(Integer.valueOf(3509502), Session.getUser(app).getIdCidade());
        assertEquals(3509502, TestSupport.retrofit().create(UserApi.class).getLocation().execute().body().getIdCidade());
    }

    @Test
    public void manualPickSearchesFromThreeLettersAndIsReturnedInReturnCidadeMode() throws Exception {
        TestSupport.signIn("token-bruno"); // lives in Campinas
        // Permission is granted before the screen starts, so no request is made and the last known
        // fix is used at once.
        grantLocation();
        location.setLastKnownLocation(GPS, fix(-23.55, -46.63, 60_000)); // São Paulo
        EscolherCidadeVotacaoActivity escolher = escolher(
                new Intent(app, EscolherCidadeVotacaoActivity.class).putExtra("returnCidade", true));
        shows(escolher, "São Paulo");

        escolher.findViewById(R.id.nao).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(escolher).getNextStartedActivityForResult();
        // The picker uses request code 1, apart from the location permission request's code 2.
        assertEquals(1, picker.requestCode);
        assertEquals(SelecionarCidadeActivity.class.getName(), picker.intent.getComponent().getClassName());

        SelecionarCidadeActivity selecionar =
                Robolectric.buildActivity(SelecionarCidadeActivity.class, picker.intent).setup().get();
        RecyclerView cidades = selecionar.findViewById(R.id.cidades);
        EditText busca = selecionar.findViewById(R.id.buscaCidade);
        // Empty search: the user's own city. Two letters search nothing; three do.
        TestSupport.waitUntil(() -> cidades.getChildCount() == 1);
        assertEquals("Campinas", text(cidades.getChildAt(0), R.id.nomeCidade));
        busca.setText("Ub");
        TestSupport.settle(300);
        // After 300 ms a two-letter query still shows the user's city, so no search has replaced
        // the list.
        assertEquals("Campinas", text(cidades.getChildAt(0), R.id.nomeCidade));
        busca.setText("Ube");
        // Three letters trigger a search whose single result is Uberlândia.
        TestSupport.waitUntil(() -> cidades.getChildCount() == 1
                && "Uberlândia".equals(text(cidades.getChildAt(0), R.id.nomeCidade)));
        assertEquals("Minas Gerais", text(cidades.getChildAt(0), R.id.nomeEstado));
        cidades.getChildAt(0).performClick();
        assertTrue(selecionar.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selecionar).getResultCode());

        // The picker's result intent is fed back by hand to the waiting screen, on request code 1.
        shadowOf(escolher).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(selecionar).getResultIntent());
        assertEquals(app.getString(R.string.voce_selecionou), text(escolher, R.id.voceEstaEm));
        shows(escolher, "Uberlândia");
        escolher.findViewById(R.id.sim).performClick();
        TestSupport.waitUntil(escolher::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(escolher).getResultCode());
        // In returnCidade mode the City comes back in the cidade extra, and the backend has also
        // saved it.
        assertEquals(3170206, ((City) shadowOf(escolher).getResultIntent().getSerializableExtra("cidade")).getIdCidade());
        assertEquals(3170206, TestSupport.retrofit().create(UserApi.class).getLocation().execute().body().getIdCidade());
    }

    @Test
    public void staleLastLocationAsksForOneUpdateAndNoFixInTenSecondsOpensThePicker() throws Exception {
        TestSupport.signIn("token-sem-cidade");
        grantLocation();
        // Over an hour old, so the screen registers for one GPS update and keeps the content
        // hidden.
        location.setLastKnownLocation(GPS, fix(-23.55, -46.63, 3_601_000)); // São Paulo, over an hour ago
        EscolherCidadeVotacaoActivity escolher = escolher(null);
        TestSupport.settle(300);
        assertEquals(1, location.getLocationUpdateListeners(GPS).size());
        assertEquals(View.GONE, escolher.findViewById(R.id.conteudo).getVisibility());

        location.simulateLocation(fix(-19.92, -43.94, 0)); // Belo Horizonte, now
        shows(escolher, "Belo Horizonte");
        // After one update arrives, the listener is removed.
        assertTrue(location.getLocationUpdateListeners(GPS).isEmpty());

        // No fix at all: after 10 s the updates stop and the picker opens.
        location.setLastKnownLocation(GPS, fix(-23.55, -46.63, 7_200_000));
        // A new screen with an even older fix registers a fresh update listener, and no fix is
        // ever simulated for it.
        EscolherCidadeVotacaoActivity semFix = escolher(null);
        TestSupport.settle(300);
        assertEquals(1, location.getLocationUpdateListeners(GPS).size());
        // After 300 ms the picker is not opened yet; the screen waits up to ten seconds for a fix.
        assertNull(shadowOf(semFix).peekNextStartedActivityForResult());
        // Advancing the looper clock by 10 s fires the timeout: the listener is removed and the
        // picker starts on code 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(location.getLocationUpdateListeners(GPS).isEmpty());
        assertEquals(1, shadowOf(semFix).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void failedSaveShowsTheErrorAndTheCityAgainAndFailedLookupOpensThePicker() throws Exception {
        TestSupport.signIn("token-sem-cidade");
        grantLocation();
        location.setLastKnownLocation(GPS, fix(-23.55, -46.63, 60_000));
        EscolherCidadeVotacaoActivity escolher = escolher(null);
        shows(escolher, "São Paulo");

        // Stopped after the city is shown, so only the save call fails.
        backend.stop();
        escolher.findViewById(R.id.sim).performClick();
        TestSupport.waitUntil(() -> app.getString(R.string.erro_salvar_cidade).equals(ShadowToast.getTextOfLatestToast()));
        // After a failed save the city and its buttons come back, and nothing is saved in the
        // session.
        shows(escolher, "São Paulo");
        assertFalse(escolher.isFinishing());
        assertNull(Session.getUserCity(app));

        // With the backend still down, the city lookup fails and the screen opens the picker
        // instead.
        EscolherCidadeVotacaoActivity semBackend = escolher(null);
        TestSupport.waitUntil(() -> shadowOf(semBackend).peekNextStartedActivityForResult() != null);
        assertEquals(1, shadowOf(semBackend).getNextStartedActivityForResult().requestCode);
        // Restarted so that the @After stop has a running backend to stop.
        backend = TestSupport.startBackend();
    }
}
