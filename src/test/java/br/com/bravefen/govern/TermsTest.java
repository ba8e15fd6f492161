/*
 * Exercises TermoUsoActivity in two modes. In the first, MainActivity opens it when the backend
 * reports pending terms; ticking concordo enables continuar, and the acceptance is sent to the
 * backend. In the second, it is opened from the More tab and shows the terms read-only.
 * backend.pause and resume make calls fail and then succeed, so the tests can check the error
 * toast, the retry action, and that nothing moves on after a failure. Robolectric does not launch
 * started activities itself, so each screen is built from the queued intent.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.MainActivity;
import br.com.bravefen.govern.activity.TermoUsoActivity;
import br.com.bravefen.govern.service.TermsApi;

/** Job 5: the terms of use, pending from the main screen and read-only from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    private GovernBackend backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() {
        backend = TestSupport.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static String shownHtml(TermoUsoActivity terms) {
        // Returns what the activity last passed to loadDataWithBaseURL on the termosUso WebView,
        // or null if the terms have not been loaded yet.
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) terms.findViewById(R.id.termosUso)).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    private void waitForToast(int text) throws InterruptedException {
        // Waits for any toast first and then compares its text, so a wrong message fails on the
        // assertion instead of timing out.
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingTermsAreAcceptedThenMainOpens() throws Exception {
        // This user has terms pending, so MainActivity finishes and starts TermoUsoActivity.
        TestSupport.signIn("token-diego");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(main::isFinishing);
        TermoUsoActivity terms = Robolectric.buildActivity(TermoUsoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(shownHtml(terms).startsWith("<h2>Termos de Uso do Govern</h2>"));
        Button continuar = terms.findViewById(R.id.continuar);
        // continuar stays disabled until concordo is clicked.
        assertFalse(continuar.isEnabled());
        terms.findViewById(R.id.concordo).performClick();
        assertTrue(continuar.isEnabled());

        // With the backend paused the accept call fails: the error toast shows and the terms
        // screen stays open.
        backend.pause();
        continuar.performClick();
        waitForToast(R.string.erro_termos_uso);
        assertFalse(terms.isFinishing());

        backend.resume();
        continuar.performClick();
        TestSupport.waitUntil(terms::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After acceptance the backend no longer reports terms pending for this user.
        assertFalse(TestSupport.retrofit().create(TermsApi.class).getCurrentTerms().execute().body().getTermoPendente());
    }

    /** Main stays on a failed check; from the More tab the terms are read-only, a failed fetch retried. */
    @Test
    public void readOnlyFromTheMoreTabWithRetry() throws Exception {
        TestSupport.signIn("token-ana");
        // Paused before MainActivity is built so that its terms check fails; main then shows the
        // error and stays open.
        backend.pause();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForToast(R.string.erro_termos_uso);
        assertFalse(main.isFinishing());

        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.mais_opcoes);
        // Gives the tab switch looper time before verTermosUso is looked up.
        TestSupport.settle(300);
        main.findViewById(R.id.verTermosUso).performClick();
        TermoUsoActivity terms = Robolectric.buildActivity(TermoUsoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        View coordinator = terms.findViewById(R.id.coordinator);
        // The fetch error shows as a text view under the coordinator and is found by its message;
        // the retry action is found the same way below.
        TestSupport.waitUntil(() -> TestSupport.findText(coordinator, app.getString(R.string.erro_termos_uso)) != null);
        backend.resume();
        TestSupport.findText(coordinator, app.getString(R.string.tentar_novamente)).performClick();
        TestSupport.waitUntil(() -> shownHtml(terms) != null);

        // Read-only mode hides concordo and enables continuar at once; pressing continuar only
        // finishes the screen and starts nothing.
        assertEquals(View.GONE, terms.findViewById(R.id.concordo).getVisibility());
        assertTrue(terms.findViewById(R.id.continuar).isEnabled());
        terms.findViewById(R.id.continuar).performClick();
        assertTrue(terms.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
