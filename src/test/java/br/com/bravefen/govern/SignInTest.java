/*
 * Drives LoginActivity's Google and Facebook buttons under Robolectric, feeds back the provider
 * dialogs' results by hand, and checks what the activity then does against a GovernBackend started
 * fresh before each test. click presses a button, asserts that the progress indicator shows, and
 * returns the dialog launch so the test can answer it with receiveResult. The backend's answer
 * lands later on the main looper, so tests poll with TestSupport.waitUntil. Outcomes are read from
 * the saved Session, the next started activity, the latest toast, and a second backend call made
 * with the saved token.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.EscolherCidadeVotacaoActivity;
import br.com.bravefen.govern.activity.LoginActivity;
import br.com.bravefen.govern.activity.MainActivity;
import br.com.bravefen.govern.network.Session;
import br.com.bravefen.govern.politico.User;
import br.com.bravefen.govern.service.UserApi;

/** Job 3: sign-in with Google or Facebook through LoginActivity against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private GovernBackend backend;
    /**
     * Session data and the application-level started-activity queue are both read through this
     * instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LoginActivity login;

    @Before
    public void startBackend() {
        // Each test gets its own backend and a LoginActivity already taken through create, start
        // and resume.
        backend = TestSupport.startBackend();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Clicks a sign-in button: the progress shows and the provider's dialog is started for result. */
    private ShadowActivity.IntentForResult click(int button) {
        login.findViewById(button).performClick();
        assertEquals(View.VISIBLE, progresso());
        // Taking the launch off the queue leaves the queue empty, so each later click returns its
        // own intent.
        return shadowOf(login).getNextStartedActivityForResult();
    }

    private int progresso() {
        return login.findViewById(R.id.progresso).getVisibility();
    }

    private String started() {
        // The next screen is read from the application queue; if nothing was started,
        // getNextStartedActivity gives null and this throws NullPointerException.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void googleSignInOfAUserWithACitySavesTheCityAndOpensMain() throws Exception {
        ShadowActivity.IntentForResult picker = click(R.id.entrar_google);
        // The backend gets the server auth code (Carla's login), not the ID token Firebase gets.
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra("serverAuthCode", "token-carla").putExtra("idToken", "id-token-google"));
        // Finishing marks the end of sign-in: by then the session is saved and the next screen has
        // been started.
        TestSupport.waitUntil(login::isFinishing);

        assertEquals(MainActivity.class.getName(), started());
        assertEquals("Carla Mendes", Session.getUser(app).getNomeUsuario());
        assertEquals(3106200, Session.getUserCity(app).getIdCidade());
        // getMe, called with the saved token, returns the same account, which shows that the saved
        // token is the one the backend issued.
        assertEquals(3, TestSupport.retrofit().create(UserApi.class).getMe().execute().body().getIdUsuario());
    }

    @Test
    public void facebookSignInOfAUserWithoutACityOpensTheCityChoice() throws Exception {
        ShadowActivity.IntentForResult dialog = click(R.id.entrar_facebook);
        // Facebook is asked only for the email permission.
        assertEquals(List.of("email"), dialog.intent.getStringArrayListExtra("permissions"));
        shadowOf(login).receiveResult(dialog.intent, Activity.RESULT_OK,
                new Intent().putExtra("accessToken", "token-facebook-novo"));
        TestSupport.waitUntil(login::isFinishing);

        assertEquals(EscolherCidadeVotacaoActivity.class.getName(), started());
        User user = Session.getUser(app);
        // A user without a city leaves both the user's idCidade and the saved city null.
        assertNull(user.getIdCidade());
        assertNull(Session.getUserCity(app));
        assertEquals(user.getIdUsuario(),
                TestSupport.retrofit().create(UserApi.class).getMe().execute().body().getIdUsuario());
    }

    @Test
    public void cancelHidesTheProgressAndFailuresShowTheError() throws Exception {
        String erro = app.getString(R.string.erro_login);
        // Cancelled pickers: the progress hides, no error, nothing opens.
        shadowOf(login).receiveResult(click(R.id.entrar_google).intent, Activity.RESULT_CANCELED, null);
        shadowOf(login).receiveResult(click(R.id.entrar_facebook).intent, Activity.RESULT_CANCELED, null);
        // Cancelling makes no backend call, so a short settle is enough to run any pending UI
        // work.
        TestSupport.settle(200);
        assertEquals(View.GONE, progresso());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A failed Google sign-in (status INTERNAL_ERROR) and a Facebook result without a token.
        shadowOf(login).receiveResult(click(R.id.entrar_google).intent, Activity.RESULT_OK,
                new Intent().putExtra("statusCode", 8));
        // No backend call is made for these failures, so the progress and the toast are already
        // updated once the result is delivered.
        assertEquals(View.GONE, progresso());
        assertEquals(erro, ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion sees only the toast from the Facebook failure.
        ShadowToast.reset();
        shadowOf(login).receiveResult(click(R.id.entrar_facebook).intent, Activity.RESULT_OK, new Intent());
        assertEquals(View.GONE, progresso());
        assertEquals(erro, ShadowToast.getTextOfLatestToast());

        // The backend unreachable: the error, and no session is saved.
        ShadowToast.reset();
        // Stopping the backend makes the provider result valid while the backend login call fails.
        backend.stop();
        shadowOf(login).receiveResult(click(R.id.entrar_facebook).intent, Activity.RESULT_OK,
                new Intent().putExtra("accessToken", "token-ana"));
        // Polls for the toast because this error arrives only after the network call gives up.
        TestSupport.waitUntil(() -> erro.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, progresso());
        assertNull(Session.getTokenId(app));
        assertFalse(login.isFinishing());
        // Restarted so that the @After stop has a running backend to stop.
        backend = TestSupport.startBackend();
    }
}
