/*
 * Drives the notification centre, its settings screen and the push-parameter parser against a
 * local backend. The backend starts before each test and stops after it, and a token passed to
 * TestSupport.signIn picks the user. Each test builds an activity through Robolectric, waits for
 * asynchronous loads with TestSupport.waitUntil and settle, then checks what is on screen and what
 * the backend now reports through NotificationApi. Pausing the backend makes the next requests
 * fail, and resuming it before a retry lets the retry succeed. The last test calls Parametros'
 * factories directly, without any UI.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.CentralNotificacaoActivity;
import br.com.bravefen.govern.activity.ConfiguracoesNotificacaoActivity;
import br.com.bravefen.govern.activity.MainActivity;
import br.com.bravefen.govern.activity.PerfilUsuarioActivity;
import br.com.bravefen.govern.model.Notificacao;
import br.com.bravefen.govern.model.Notificacao.Parametros;
import br.com.bravefen.govern.politico.Post;
import br.com.bravefen.govern.service.NotificationApi;
import br.com.bravefen.govern.service.ProfileApi;

/** Job 24: the notification centre (paged list, open and mark read, push tap) and the opt-outs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {

    private GovernBackend backend;
    /**
     * Used to resolve string resources and, through its shadow, to read the activities started by
     * taps.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() {
        backend = TestSupport.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Builds a fresh NotificationApi on TestSupport's Retrofit on every call, so the tests can
     * read server-side state apart from the UI.
     */
    private static NotificationApi api() {
        return TestSupport.retrofit().create(NotificationApi.class);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
     * scroll and settle first; otherwise this throws a NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A bold title marks a row as unread. A title with no typeface counts as read.
     */
    private static boolean unread(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.titulo)).getTypeface();
        return typeface != null && typeface.isBold();
    }

    /**
     * Formats the string resource with args, then looks for that exact text anywhere under root.
     */
    private boolean shows(View root, int text, Object... args) {
        return TestSupport.findText(root, app.getString(text, args)) != null;
    }

    @Test
    public void listPagesInATapOpensAndMarksReadTheBellDrops() throws Exception {
        // Each of the two followers unfollows and then re-follows user 1, which yields fresh
        // follow notifications. The second follower's notification ends up newest and is expected
        // at the top of the list.
        for (String follower : new String[]{"token-bruno", "token-carla"}) {
            TestSupport.signIn(follower);
            TestSupport.retrofit().create(ProfileApi.class).unfollow(1).execute();
            TestSupport.retrofit().create(ProfileApi.class).follow(1).execute();
        }
        TestSupport.signIn("token-ana");
        CentralNotificacaoActivity central = Robolectric.buildActivity(CentralNotificacaoActivity.class).setup().get();
        RecyclerView list = central.findViewById(R.id.notificacoes);
        // Twelve is the item count this user has once both follows are in. The settle lets the
        // rows lay out so row() finds their view holders.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 12);
        TestSupport.settle(300);
        assertEquals("Carla Mendes começou a seguir você.", ((TextView) row(list, 0).findViewById(R.id.titulo)).getText().toString());
        assertTrue(unread(row(list, 0)));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.perfilVerificado).getVisibility());

        // A follow notification opens the follower's profile with idUsuario 3. Marking it read
        // happens asynchronously, hence the wait rather than an immediate assertion.
        row(list, 0).performClick();
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(PerfilUsuarioActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(3, profile.getIntExtra("idUsuario", 0));
        TestSupport.waitUntil(() -> !unread(row(list, 0)));

        // Row 4 may be off screen, so it is scrolled into view and settled before use. It is a
        // post notification: the tap fetches the post before starting anything, so the test waits
        // for the started activity.
        list.scrollToPosition(4);
        TestSupport.settle(100);
        row(list, 4).performClick();
        TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(shadowOf(app).getNextStartedActivity().getSerializableExtra("post") instanceof Post);
        TestSupport.waitUntil(() -> !unread(row(list, 4)));
        View progress = central.findViewById(R.id.progresso);
        assertEquals(View.GONE, progress.getVisibility());
        // A post that cannot be fetched: the error, and no spinner left over the list.
        backend.pause();
        // With the backend paused, the post fetch fails; the spinner it showed must be hidden
        // again.
        row(list, 4).performClick();
        TestSupport.waitUntil(() -> shows(central.findViewById(R.id.coordinator), R.string.erro_carregar_post));
        assertEquals(View.GONE, progress.getVisibility());
        backend.resume();
        // The bell in MainActivity shows the pending count: the 12 notifications minus the two
        // opened ones gives 10.
        TextView bell = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.badgeNotificacoes);
        TestSupport.waitUntil(() -> "10".equals(bell.getText().toString()));
    }

    /** A push tap: the parameters SplashScreenActivity builds from the push's extras. */
    @Test
    public void pushTapIsHandledAtStart() throws Exception {
        TestSupport.signIn("token-ana");
        // The first notification is taken to be a post notification. Its parameters are turned
        // into a Bundle holding only strings, the form in which a push delivers its extras.
        Notificacao first = api().getNotifications(null).execute().body().get(0);
        Parametros.PostParametros server = (Parametros.PostParametros) first.getObjetoParametros();
        Bundle push = new Bundle();
        push.putString("idNotificacao", String.valueOf(first.getIdNotificacao()));
        push.putString("tipo", String.valueOf(server.getTipo().getId()));
        push.putString("idPost", String.valueOf(server.getIdPost()));
        // Started with parsed push parameters, the centre opens the post itself, without a tap.
        Robolectric.buildActivity(CentralNotificacaoActivity.class, new Intent()
                .putExtra("parametrosNotificacao", Parametros.Companion.fromBundle(push))).setup();

        TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(server.getIdPost(), ((Post) shadowOf(app).getNextStartedActivity().getSerializableExtra("post")).getIdPost());
        TestSupport.settle(300);
        // Handling the push marks its notification read, which leaves 7 pending for this user.
        assertEquals(7, (int) api().getPendingNotificationCount().execute().body());
    }

    @Test
    public void emptyListAfterARetriedFailure() throws Exception {
        // This token's user has no notifications. Pausing the backend first makes the initial load
        // fail, so the error with its retry action appears.
        TestSupport.signIn("token-nova-pessoa");
        backend.pause();
        CentralNotificacaoActivity central = Robolectric.buildActivity(CentralNotificacaoActivity.class).setup().get();
        View coordinator = central.findViewById(R.id.coordinator);
        TestSupport.waitUntil(() -> shows(coordinator, R.string.erro_carregar_notificacoes));
        backend.resume();
        TestSupport.findText(coordinator, app.getString(R.string.tentar_novamente)).performClick();
        // Once the retry succeeds, the empty list shows the no-notifications view rather than the
        // error.
        TestSupport.waitUntil(() -> central.findViewById(R.id.nenhuma_notificacao).getVisibility() == View.VISIBLE);
    }

    @Test
    public void optOutSavedAtOnceAndRevertedOnFailure() throws Exception {
        TestSupport.signIn("token-ana");
        CentralNotificacaoActivity central = Robolectric.buildActivity(CentralNotificacaoActivity.class).setup().get();
        // The settings screen is reached through the menu. The intent that the menu started is
        // then used to build that activity.
        shadowOf(central).clickMenuItem(R.id.configuracoes);
        View coordinator = Robolectric.buildActivity(ConfiguracoesNotificacaoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get().findViewById(R.id.coordinator);
        RecyclerView list = coordinator.findViewById(R.id.configuracoes);
        // Five opt-out types are listed. Row 2 is the one whose confirmation names "Curtidas".
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 5);
        TestSupport.settle(100);
        Switch curtidas = row(list, 2).findViewById(R.id.statusNotificacao);

        // A toggle saves at once: the confirmation snackbar appears and the server's entry at
        // index 2 becomes an opt-out.
        curtidas.performClick();
        TestSupport.waitUntil(() -> shows(coordinator, R.string.notificacaoOptout, "Curtidas"));
        assertTrue(api().getOptOutList().execute().body().get(2).getOptout());

        // The first click left the switch unchecked. This second click checks it, the save fails
        // with the backend paused, and the switch goes back to unchecked; the row is looked up
        // again after the settle.
        backend.pause();
        curtidas.performClick();
        TestSupport.waitUntil(() -> shows(coordinator, R.string.erro_salvar_configuracao));
        TestSupport.settle(100);
        assertFalse(((Switch) row(list, 2).findViewById(R.id.statusNotificacao)).isChecked());
    }

    /** Numeric strings count; unknown types give no parameters; a missing id is refused. */
    @Test
    public void parametrosOfUnknownTypesAndMissingIds() {
        // fromMap accepts a numeric string for "tipo" ("3" → 3) and gives null for an unknown tipo
        // such as 9. A known tipo 5 with no "idPost" throws NumberFormatException. fromBundle
        // likewise gives null for tipo 9.
        assertEquals(5, ((Parametros.PostParametros) Parametros.Companion.fromMap(7, Map.of("tipo", "3", "idPost", "5"))).getIdPost());
        assertNull(Parametros.Companion.fromMap(9, Map.of("tipo", 9, "idPost", 5)));
        assertThrows(NumberFormatException.class, () -> Parametros.Companion.fromMap(9, Map.of("tipo", 5)));
        Bundle push = new Bundle();
        push.putString("idNotificacao", "8");
        push.putString("tipo", "9");
        assertNull(Parametros.Companion.fromBundle(push));
    }
}
