/*
 * Checks how LinkActivity routes view links. A post link that carries a hash loads that post from
 * the test backend and starts PostActivity with it, and any other link starts MainActivity. open
 * first resolves the link through the package manager, so the manifest's intent filters are under
 * test as well. opened then waits for LinkActivity to finish and reads the activity it started.
 * The second test shares a real post link, pauses the backend so loading fails, resumes it and
 * clicks the retry text.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.LinkActivity;
import br.com.bravefen.govern.activity.MainActivity;
import br.com.bravefen.govern.activity.PostActivity;
import br.com.bravefen.govern.network.ShareHelper;
import br.com.bravefen.govern.politico.Post;
import br.com.bravefen.govern.service.PostApi;

/** Job 13: shared post links open the post; any other link opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    private GovernBackend backend;
    private final Application app = RuntimeEnvironment.getApplication();
    private Post post;

    @Before
    public void startBackend() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.signIn("token-ana");
        // Post 5 is fetched first so that links can be built from its hash. The cast is needed
        // because getPost returns a FeedItem.
        post = (Post) TestSupport.retrofit().create(PostApi.class).getPost(5).execute().body();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Opens the link as Android would (the manifest must route it to LinkActivity). */
    private LinkActivity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(LinkActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(LinkActivity.class, view).setup().get();
    }

    private Intent opened(LinkActivity link) throws InterruptedException {
        // Routing is complete only once LinkActivity finishes, since a post link is loaded over
        // the network first. The start it made is recorded on the application shadow.
        TestSupport.waitUntil(link::isFinishing);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void appLinkOpensThePostOtherLinksOpenMain() throws Exception {
        // The link carries the hash, not the numeric id. Getting 5 back proves the hash was
        // resolved to the right post.
        Intent started = opened(open("governapp://post/" + post.getHashId()));
        assertEquals(PostActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(5, ((Post) started.getSerializableExtra("post")).getIdPost());

        // Built directly rather than through open, so only the fallback to MainActivity is
        // asserted, not the manifest routing of this scheme and path.
        assertEquals(MainActivity.class.getName(), opened(Robolectric.buildActivity(LinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("governapp://usuario/3"))).setup().get()).getComponent().getClassName());
        // Post links without a hash
        assertEquals(MainActivity.class.getName(), opened(open("https://localhost/post/")).getComponent().getClassName());
        // Post links without a hash fall back to the main screen in both forms tested, with a
        // trailing slash and with no slash.
        assertEquals(MainActivity.class.getName(), opened(open("governapp://post")).getComponent().getClassName());
    }

    /** The web link ShareHelper shares; while the backend is down a retry is offered. */
    @Test
    public void sharedWebLinkOpensThePostAfterARetry() throws Exception {
        // The text is taken from the intent wrapped inside the chooser, which is what a receiving
        // app would get.
        String shared = ShareHelper.createSharePostIntent(post, app)
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // Paused so that the first load fails and the error text appears in the coordinator view.
        backend.pause();
        LinkActivity link = open(shared);
        View coordinator = link.findViewById(R.id.coordinator);
        TestSupport.waitUntil(() -> TestSupport.findText(coordinator, app.getString(R.string.erro_carregar_post)) != null);
        // Resumed before the click, so the retried request succeeds and the post opens.
        backend.resume();
        TestSupport.findText(coordinator, app.getString(R.string.tentar_novamente)).performClick();
        assertEquals(5, ((Post) opened(link).getSerializableExtra("post")).getIdPost());
    }
}
