/*
 * Checks the user profile screen, both for another user and for the signed-in user's own profile,
 * against a backend started fresh for each test. Sign-in happens inside each test, because the
 * second test switches to a newly created account partway through. Views are found by the text
 * they show, via TestSupport.findText; await runs the looper until a text appears. open builds
 * PerfilUsuarioActivity with the user id and a list position of 4. It keeps the controller in
 * opened so a test can destroy the screen before opening another.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import backend.GovernBackend;
import br.com.bravefen.govern.activity.EditarPerfilActivity;
import br.com.bravefen.govern.activity.PerfilUsuarioActivity;
import br.com.bravefen.govern.activity.SeguidoresActivity;
import br.com.bravefen.govern.activity.SeguidosActivity;
import br.com.bravefen.govern.adapter.FeedAdapter;
import br.com.bravefen.govern.model.Usuario;
import br.com.bravefen.govern.service.ProfileApi;

/** Job 15: a user's profile (PerfilUsuarioActivity with ProfileFragment). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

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

    static TextView text(View root, String text) {
        // Returns null when no view under root shows this text. A match that is not a TextView
        // fails on the cast.
        return (TextView) TestSupport.findText(root, text);
    }

    /** Runs the main looper until the window shows this text; returns its view. */
    static TextView await(Activity activity, String shown) throws InterruptedException {
        TestSupport.waitUntil(() -> text(activity.getWindow().getDecorView(), shown) != null);
        // The lookup is repeated after the wait because the condition lambda cannot hand the view
        // out.
        return text(activity.getWindow().getDecorView(), shown);
    }

    static Usuario profile(int idUsuario) throws Exception {
        // Reads the profile straight from the backend, so the test can check what the screen sent
        // independently of what it displays.
        return TestSupport.retrofit().create(ProfileApi.class).getProfile(idUsuario).execute().body();
    }

    /** Opens a profile as the lists do, with the row's position. */
    private PerfilUsuarioActivity open(int idUsuario) {
        Intent intent = new Intent(app, PerfilUsuarioActivity.class).putExtra("idUsuario", idUsuario);
        // The "posicao" extra is what makes Back return the profile. Its value 4 is only checked
        // to come back.
        opened = Robolectric.buildActivity(PerfilUsuarioActivity.class, intent.putExtra("posicao", 4)).setup();
        return opened.get();
    }

    /**
     * Holds the controller of the profile opened last, so a test can finish it before opening
     * another.
     */
    private ActivityController<PerfilUsuarioActivity> opened;

    @Test
    public void otherProfileShowsHeaderAndPostsFollowsAndIsHandedBack() throws Exception {
        TestSupport.signIn("token-ana");
        PerfilUsuarioActivity activity = open(3);
        await(activity, "Carla Mendes");
        RecyclerView feed = activity.findViewById(R.id.feed);
        FeedAdapter adapter = (FeedAdapter) feed.getAdapter();
        // Four items: the header at position 0, followed by her three posts.
        TestSupport.waitUntil(() -> adapter.getItems().size() == 4);

        View header = feed.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, header.findViewById(R.id.perfilVerificado).getVisibility());
        for (String shown : new String[] {"Belo Horizonte - MG", "Jornalista de dados. Cubro a política de Belo Horizonte.",
                "2 seguidores", "4 seguindo"}) {
            // Each expected text is also the assertion message, so a failure names the missing
            // text.
            assertNotNull(shown, text(header, shown));
        }
        // Her three posts follow the header.
        assertEquals(3, adapter.getPost(1).getIdUsuario());

        // A failed unfollow keeps the header; its retry, once the backend answers, redraws it.
        backend.pause();
        // The click is sent while the backend is paused, so the unfollow request fails.
        text(header, "Seguindo Carla").performClick();
        await(activity, app.getString(R.string.erro_seguir));
        // The failure leaves the button reading "Seguindo Carla": nothing changes locally until
        // the backend answers.
        assertNotNull(text(header, "Seguindo Carla"));
        backend.resume();
        // The retry action appears only after the failure. With the backend resumed, it sends the
        // unfollow again.
        await(activity, app.getString(R.string.tentar_novamente)).performClick();
        await(activity, "Seguir Carla");
        // Her followers drop from 2 to 1, and the label switches to the singular form.
        assertNotNull(text(header, "1 seguidor"));
        assertEquals(false, profile(3).getEstaSeguindo());

        // The toolbar turns solid with the name once the feed scrolls.
        feed.scrollBy(0, 400);
        assertEquals("Carla Mendes", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        // Started with "posicao", Back hands the loaded profile back with the position under "idUsuario".
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(4, result.getIntExtra("idUsuario", -1));
        // The returned profile carries the count after the unfollow, 1, not the 2 loaded at first.
        assertEquals(1, ((Usuario) result.getSerializableExtra("perfilUsuario")).getSeguidores());
        // Finished, as Back leaves it: its views and any snackbar go with it.
        opened.pause().stop().destroy();
        // With the backend stopped, the load of profile 2 fails and shows the error.
        backend.stop();
        PerfilUsuarioActivity failed = open(2);
        await(failed, app.getString(R.string.erro_carregar_perfil));
        failed.onBackPressed();
        // Nothing was loaded, so Back finishes with RESULT_CANCELED instead of returning a
        // profile.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
    }

    @Test
    public void ownProfileCountersOpenTheListsButNotWhenZeroAndTheEditReplacesTheHeader() throws Exception {
        TestSupport.signIn("token-ana");
        PerfilUsuarioActivity activity = open(1);
        await(activity, "3 seguidores").performClick();
        Intent followers = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeguidoresActivity.class.getName(), followers.getComponent().getClassName());
        // The followers list is opened with the profile's id and name, so it can load that user's
        // followers and title itself.
        assertEquals(1, followers.getIntExtra("idUsuario", 0));
        assertEquals("Ana Souza", followers.getStringExtra("nomeUsuario"));
        await(activity, "5 seguindo").performClick();
        assertEquals(SeguidosActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // On one's own profile the button edits it, and the edit's result becomes the header.
        await(activity, app.getString(R.string.editar_perfil)).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditarPerfilActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("idUsuario", 0));
        // The edit screen is built from the very intent the profile started, and its result is
        // passed back by hand.
        EditarPerfilActivity editor = Robolectric.buildActivity(EditarPerfilActivity.class, edit).setup().get();
        EditProfileTest.editBio(editor, "Nova bio da Ana");
        editor.onBackPressed();
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        await(activity, "Nova bio da Ana");

        // signIn with a new token creates a fresh account, whose id comes from the returned
        // session.
        int novo = TestSupport.signIn("token-novo").getUsuario().getIdUsuario();
        PerfilUsuarioActivity empty = open(novo);
        await(empty, "0 seguidores").performClick();
        await(empty, "0 seguindo").performClick();
        // A zero counter ignores clicks, so neither click started any activity.
        assertNull(shadowOf(empty).getNextStartedActivity());
    }
}
