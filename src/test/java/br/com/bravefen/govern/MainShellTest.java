/*
 * Walks MainActivity's bottom navigation through all five tabs. For each tab it checks which
 * fragment fills R.id.content, that the selected label fits whole on one line, and whether the
 * shared floating button is shown and what it starts. Native graphics mode and the fixed screen
 * qualifiers give the label a real layout at a known width to measure. After the loop, it waits
 * for the push token to be registered on the test backend for user 1.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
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

import backend.GovernBackend;
import br.com.bravefen.govern.abuse.DenunciasFragment;
import br.com.bravefen.govern.abuse.FeedFragment;
import br.com.bravefen.govern.abuse.MaisOpcoesFragment;
import br.com.bravefen.govern.abuse.PeopleFragment;
import br.com.bravefen.govern.abuse.PoliticosFragment;
import br.com.bravefen.govern.activity.FiltroPoliticoActivity;
import br.com.bravefen.govern.activity.MainActivity;
import br.com.bravefen.govern.activity.NovoPostActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

/** Job 6: the main shell's five tabs, the FAB of each, the push token registration. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainShellTest {

    private GovernBackend backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() {
        // Sign-in is done inside the test, so this only brings up the backend.
        backend = TestSupport.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void fiveTabsWithTheirFabAndThePushTokenRegistered() throws Exception {
        TestSupport.signIn("token-ana");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationViewEx navigation = main.findViewById(R.id.navigation);
        FloatingActionButton fab = main.findViewById(R.id.fab);

        // Each row holds the menu item id, the fragment class expected in R.id.content, and the
        // activity the floating button starts. null means the button must be hidden on that tab.
        Object[][] tabs = {
                {R.id.denuncias, DenunciasFragment.class, null},
                {R.id.pessoas, PeopleFragment.class, null},
                {R.id.politicos, PoliticosFragment.class, FiltroPoliticoActivity.class},
                {R.id.mais_opcoes, MaisOpcoesFragment.class, null},
                {R.id.feed, FeedFragment.class, NovoPostActivity.class},
        };
        for (Object[] tab : tabs) {
            navigation.setSelectedItemId((Integer) tab[0]);
            // Gives the tab switch time to complete before the fragment manager is asked which
            // fragment is in R.id.content.
            TestSupport.settle(500);
            assertSame(tab[1], main.getSupportFragmentManager().findFragmentById(R.id.content).getClass());
            // The selected item's label shows whole (all of it on its one line).
            TextView label = navigation.findViewById((Integer) tab[0]).findViewById(android.support.design.R.id.largeLabel);
            // getLineEnd(0) equals the text length only when the first line holds every character.
            // A label that wraps would end its first line earlier.
            assertEquals(label.getText().length(), label.getLayout().getLineEnd(0));
            if (tab[2] == null) {
                assertEquals(View.GONE, fab.getVisibility());
            } else {
                assertEquals(View.VISIBLE, fab.getVisibility());
                // The click's start is read from the application shadow. Robolectric records it
                // rather than opening the screen.
                fab.performClick();
                assertEquals(((Class<?>) tab[2]).getName(),
                        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            }
        }

        // Registration happens in the background, so the test polls until the backend holds a
        // token for user 1, then checks that it is the instance's current token.
        TestSupport.waitUntil(() -> backend.tokenFirebase(1) != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), backend.tokenFirebase(1));
    }
}
