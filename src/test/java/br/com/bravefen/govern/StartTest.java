/*
 * Checks where SplashScreenActivity sends the user on start: with an empty session, with signed-in
 * users who have or lack a city, and with a push-notification intent. It also checks that
 * IntroActivity pages through and records the intro as seen. splash launches the splash screen,
 * lets the main looper run its delayed work and backend answers, then drains the application's
 * started-activity queue. TestSupport.signIn marks the intro as seen, so only the empty-session
 * case shows the intro.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.CentralNotificacaoActivity;
import br.com.bravefen.govern.activity.EscolherCidadeVotacaoActivity;
import br.com.bravefen.govern.activity.IntroActivity;
import br.com.bravefen.govern.activity.LoginActivity;
import br.com.bravefen.govern.activity.MainActivity;
import br.com.bravefen.govern.activity.SplashScreenActivity;
import br.com.bravefen.govern.model.Notificacao;
import br.com.bravefen.govern.network.Session;

/** Jobs 1 and 2: the start routing of SplashScreenActivity and the intro. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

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

    /** Starts the splash with the given intent and returns the classes it started, in order. */
    private List<String> splash(Intent intent) throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
        // 600 ms of looper time lets delayed posts and backend answers land before the queue is
        // read.
        TestSupport.settle(600);
        List<String> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            // getNextStartedActivity returns the latest start first, so inserting at index 0
            // restores start order: for Login then Intro, the queue yields Intro, then Login, and
            // the list ends as Login, Intro.
            started.add(0, next.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void emptySessionGoesToLoginWithTheIntroOnTop() throws Exception {
        // The intro is started after login, so it sits on top; it appears only because no intro
        // flag is saved yet.
        assertEquals(List.of(LoginActivity.class.getName(), IntroActivity.class.getName()), splash(null));
    }

    @Test
    public void signedInUserGoesToTheCityChoiceOrToMain() throws Exception {
        // A user without a city is routed to the city choice.
        TestSupport.signIn("token-novo-usuario");
        assertEquals(List.of(EscolherCidadeVotacaoActivity.class.getName()), splash(null));

        // Signing in again replaces the saved session; this user has a city, so the splash goes
        // straight to main.
        TestSupport.signIn("token-ana");
        assertEquals(List.of(MainActivity.class.getName()), splash(null));
    }

    @Test
    public void pushTapOpensTheNotificationCentreOnTop() throws Exception {
        TestSupport.signIn("token-ana");
        // Push extras arrive as strings; the assertions below show them parsed into numbers and a
        // TipoNotificacao.
        Intent push = new Intent().putExtra("idNotificacao", "7").putExtra("tipo", "3").putExtra("idPost", "5");
        Robolectric.buildActivity(SplashScreenActivity.class, push).setup();
        TestSupport.settle(600);

        // Taken first because it was started last: the notification centre sits above
        // MainActivity.
        Intent top = shadowOf(app).getNextStartedActivity();
        assertEquals(CentralNotificacaoActivity.class.getName(), top.getComponent().getClassName());
        Notificacao.Parametros.PostParametros parametros = (Notificacao.Parametros.PostParametros)
                top.getSerializableExtra("parametrosNotificacao");
        assertEquals(7, parametros.getIdNotificacao());
        assertEquals(5, parametros.getIdPost());
        assertEquals(Notificacao.TipoNotificacao.CURTIR, parametros.getTipo());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introPagesThenSkipMarksItSeen() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.intro);
        Button proximo = intro.findViewById(R.id.proximo);
        // Five pages, so four clicks on proximo move from index 0 to the last index, 4.
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 1; page < 5; page++) {
            proximo.performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        // Paging alone leaves the flag unset; pular sets it and also finishes the intro.
        assertFalse(Session.isIntroViewed(app));
        ((Button) intro.findViewById(R.id.pular)).performClick();
        assertTrue(Session.isIntroViewed(app));
        assertTrue(intro.isFinishing());

        // With the intro seen, the splash no longer starts IntroActivity over login.
        assertEquals(List.of(LoginActivity.class.getName()), splash(null));
    }
}
