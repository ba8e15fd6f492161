/*
 * Drives the followers and following screens under Robolectric against a local test backend that
 * is started fresh and signed in before each test. Each test opens a list screen through open,
 * waits for a known text through await, then clicks views taken from rows through row. It checks
 * both the adapter's items and the backend's follow state, read through profile. Screens that a
 * row starts are only recorded by Robolectric, so the test builds them or answers for them itself
 * and delivers their results with receiveResult.
 */
package br.com.bravefen.govern;

import static br.com.bravefen.govern.ProfileTest.await;
import static br.com.bravefen.govern.ProfileTest.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.PerfilUsuarioActivity;
import br.com.bravefen.govern.activity.ResumoPoliticoActivity;
import br.com.bravefen.govern.activity.SeguidoresActivity;
import br.com.bravefen.govern.activity.SeguidosActivity;
import br.com.bravefen.govern.adapter.PessoaAdapter;
import br.com.bravefen.govern.adapter.SeguidosAdapter;
import br.com.bravefen.govern.model.Politico;
import br.com.bravefen.govern.service.ProfileApi;

/** Job 17: followers (SeguidoresActivity) and following (SeguidosActivity) lists. */
@RunWith(RobolectricTestRunner.class)
public class FollowListsTest {

    private GovernBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.signIn("token-ana");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Both extras go on one intent. setup() takes the activity through create, start and resume,
     * so its loading has already begun when this returns.
     */
    private static <T extends Activity> T open(Class<T> screen, int idUsuario, String nome) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("idUsuario", idUsuario);
        return Robolectric.buildActivity(screen, intent.putExtra("nomeUsuario", nome)).setup().get();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so a caller
     * must scroll there first (as the following test does for positions 5 and 6), or this throws
     * NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void followersFollowPerRowExceptOneselfAndRowsOpenTheProfile() throws Exception {
        SeguidoresActivity activity = open(SeguidoresActivity.class, 3, "Carla Mendes");
        await(activity, "Diego Santos");
        RecyclerView list = activity.findViewById(R.id.seguidores);
        PessoaAdapter adapter = (PessoaAdapter) list.getAdapter();
        // Row 0 is the signed-in user, the same name the following test opens as user 1. Its
        // follow button is hidden because a user cannot follow themself.
        assertEquals("Ana Souza", adapter.getPessoas().get(0).getNomeUsuario());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.seguir).getVisibility());

        // User 4 starts out followed, so the first click unfollows and the second follows again.
        // profile(4) confirms that each change reached the backend, not just the row.
        row(list, 1).findViewById(R.id.seguir).performClick();
        await(activity, "Você deixou de seguir Diego");
        assertFalse(profile(4).getEstaSeguindo());
        row(list, 1).findViewById(R.id.seguir).performClick();
        await(activity, "Agora você segue Diego");
        assertEquals(true, profile(4).getEstaSeguindo());

        // The row opens the profile; what it hands back replaces the row.
        row(list, 1).performClick();
        // Robolectric only records the start, so the profile screen is built from that same intent
        // and gets the same extras.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        PerfilUsuarioActivity perfil = Robolectric.buildActivity(PerfilUsuarioActivity.class, opened).setup().get();
        // Unfollowing on the profile screen makes the state handed back differ from the row's
        // current state, so the final assertion proves the row was replaced.
        await(perfil, "Seguindo Diego").performClick();
        await(perfil, "Seguir Diego");
        // onBackPressed lets the profile screen set its result as it finishes. That code and
        // intent are then delivered to the list screen by hand.
        perfil.onBackPressed();
        shadowOf(activity).receiveResult(opened, shadowOf(perfil).getResultCode(), shadowOf(perfil).getResultIntent());
        assertFalse(adapter.getPessoas().get(1).getEstaSeguindo());
    }

    @Test
    public void followingShowsUsersAndPoliticiansUnderHeaders() throws Exception {
        SeguidosActivity activity = open(SeguidosActivity.class, 1, "Ana Souza");
        await(activity, activity.getString(R.string.usuarios));
        RecyclerView list = activity.findViewById(R.id.seguidos);
        SeguidosAdapter adapter = (SeguidosAdapter) list.getAdapter();
        // The count of seven includes the two header rows as well as the followed users and
        // politicians.
        assertEquals(7, adapter.getItemCount());
        row(list, 1).findViewById(R.id.seguir).performClick();
        await(activity, "Você deixou de seguir Bruno");
        assertFalse(profile(2).getEstaSeguindo());

        // Scrolling lays out the lower rows, so row() can reach positions 5 and 6 without getting
        // a null holder.
        list.scrollToPosition(6);
        await(activity, activity.getString(R.string.politicos));
        await(activity, "Helena Prado");
        row(list, 5).findViewById(R.id.seguir).performClick();
        await(activity, "Você deixou de seguir Helena Prado");
        // Read straight from the backend: after one politician is unfollowed, exactly one remains
        // followed by user 1.
        assertEquals(1, TestSupport.retrofit().create(ProfileApi.class).getFollowing(1).execute().body().getPoliticos().size());

        // A politician row opens the summary; what it hands back replaces the row.
        row(list, 6).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResumoPoliticoActivity.class.getName(), opened.getComponent().getClassName());
        // The list passes the tapped politician in the politico extra and its adapter position in
        // posicao. The test echoes both back as the summary screen would.
        Politico marina = (Politico) opened.getSerializableExtra("politico");
        assertEquals("Marina Lima", marina.getNomePolitico());
        marina.setEstaSeguindo(false);
        // posicao tells the adapter which item to replace. A missing extra would come back as -1.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK,
                new Intent().putExtra("politico", marina).putExtra("posicao", opened.getIntExtra("posicao", -1)));
        assertEquals(false, ((SeguidosAdapter.SeguidosItem.PoliticoItem) adapter.getItems().get(6)).getPoliticoResumido().getEstaSeguindo());
    }
}
