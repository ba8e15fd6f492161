/*
 * Drives the feed tab of MainActivity against the backend replacement, signed in as Ana. It checks
 * paging to the end, card content, likes and dislikes, the card menu, results from the post and
 * new-post screens, the notification badge, parsing of items without a type, and retry after a
 * failed page. Each test starts the backend and signs in first, then builds MainActivity and waits
 * for the first page. The static helpers for finding cards, reading card text, driving the support
 * PopupMenu and reading posts from the backend are package-visible, and CommentsTest uses several
 * of them.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.CentralNotificacaoActivity;
import br.com.bravefen.govern.activity.MainActivity;
import br.com.bravefen.govern.activity.NovoPostActivity;
import br.com.bravefen.govern.activity.PostActivity;
import br.com.bravefen.govern.adapter.FeedAdapter;
import br.com.bravefen.govern.model.Texto;
import br.com.bravefen.govern.politico.EmptyFeedItem;
import br.com.bravefen.govern.politico.FeedItem;
import br.com.bravefen.govern.politico.Post;
import br.com.bravefen.govern.service.CommentApi;
import br.com.bravefen.govern.service.PostApi;
import com.google.gson.reflect.TypeToken;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;

/** Job 7: the feed tab (FeedFragment in MainActivity) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private GovernBackend backend;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void startBackend() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.signIn("token-ana");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Ana's feed: all twelve seed posts, newest first (12, 11 (a report by Bruno), 10 (her own), ...). */
    private void startFeed() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = feedList(main);
        // Ten items are taken as the sign that the first page has arrived.
        TestSupport.waitUntil(() -> items().size() >= 10);
    }

    static RecyclerView feedList(MainActivity main) {
        // The feed fragment sits in R.id.content, and its RecyclerView has the id feed.
        return main.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.feed);
    }

    private List<FeedItem> items() {
        return ((FeedAdapter) list.getAdapter()).getItems();
    }

    private int idAt(int position) {
        return ((Post) items().get(position)).getIdPost();
    }

    static View card(RecyclerView list, int position) throws Exception {
        // Scrolling and settling first make sure a view holder exists for the position, since an
        // off-screen position would give null.
        list.scrollToPosition(position);
        TestSupport.settle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    static Post backendPost(int idPost) {
        try {
            // Reads the post as the backend has it. A deleted post comes back null, which the
            // delete checks rely on.
            return (Post) TestSupport.retrofit().create(PostApi.class).getPost(idPost).execute().body();
        } catch (java.io.IOException e) {
            // Wrapping the checked IOException lets callers, lambdas included, use this without
            // declaring IOException.
            throw new AssertionError(e);
        }
    }

    /** The support PopupMenu's list, in the popup window it shows. */
    static ListView popupList() {
        // Takes the ListView inside the latest popup window the application shadow recorded.
        return (ListView) TestSupport.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                v -> v instanceof ListView);
    }

    static List<Integer> popupItemIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < popupList().getAdapter().getCount(); i++) {
            // Collects item ids in menu order, for comparison with an expected list.
            ids.add(((MenuItem) popupList().getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    static void clickPopupItem(int id) {
        // The position is the id's index in the shown menu, so an id that is not shown gives -1.
        popupList().performItemClick(null, popupItemIds().indexOf(id), id);
    }

    /** Ends a pull: SwipeRefreshLayout calls its listener after a spinner animation Robolectric never draws. */
    static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // Reads the private listener field by name, which works only while the support library
        // keeps that field name.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The listener is then called directly, the same call a finished pull makes.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void pagesInToTheEndShowsCardsOpensAuthorAndRefreshes() throws Exception {
        startFeed();
        // Card 0 is post 12 by Diego Santos. Card 1 is post 11, a report whose title shows its
        // category.
        assertEquals("Diego Santos", text(card(list, 0), R.id.titulo));
        assertTrue(text(card(list, 0), R.id.subtitulo).endsWith(" - São Paulo"));
        assertEquals("Iluminação e sinalização", text(card(list, 1), R.id.tituloDenuncia));

        // Scrolling to the loader row pages in by `until` until an empty page ends the feed.
        for (int i = 0; i < 6; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            TestSupport.settle(300);
        }
        // Twelve posts plus one EmptyFeedItem marking the end gives 13.
        assertEquals(13, items().size());
        // Ids run down from 12 at position 0 to 1 at position 11.
        for (int i = 0; i < 12; i++) assertEquals(12 - i, idAt(i));
        assertTrue(items().get(12) instanceof EmptyFeedItem);

        card(list, 2).findViewById(R.id.avatar).performClick();
        // Post 10's author is Ana, so tapping the avatar starts an activity with idUsuario 1.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("idUsuario", 0));

        // Pull to refresh starts again from the first page, with what changed meanwhile.
        TestSupport.retrofit().create(PostApi.class).createPost(new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart("texto", "Post novo").build()).execute();
        // A post created directly on the backend shows up only after the refresh.
        pullToRefresh((SwipeRefreshLayout) list.getParent());
        TestSupport.waitUntil(() -> "Post novo".equals(((Post) items().get(0)).getTexto()));
        // The new post takes position 0 and pushes post 12 to position 1.
        assertEquals(12, idAt(1));
    }

    @Test
    public void likeAndDislikeMoveTheCountsAndReachTheBackend() throws Exception {
        startFeed();
        // Post 12 starts liked by Ana: 1 like, 0 dislikes.
        card(list, 0).findViewById(R.id.curtir).performClick();
        // The card count drops at once, before the backend answers. The backend is then polled
        // until the like is gone.
        assertEquals("0", text(card(list, 0), R.id.curtir));
        TestSupport.waitUntil(() -> backendPost(12).getSituacaoCurtida() == Post.LikeState.NENHUM);

        card(list, 0).findViewById(R.id.nao_curtir).performClick();
        // Disliking the now neutral post shows 1 dislike.
        assertEquals("1", text(card(list, 0), R.id.nao_curtir));
        card(list, 0).findViewById(R.id.curtir).performClick();
        // Liking a disliked post moves the vote, so dislikes go back to 0 and likes to 1.
        assertEquals("0", text(card(list, 0), R.id.nao_curtir));
        assertEquals("1", text(card(list, 0), R.id.curtir));
        // Both counts must reach the backend, not just the card.
        TestSupport.waitUntil(() -> backendPost(12).getCurtidas() == 1 && backendPost(12).getNaoCurtidas() == 0);
    }

    @Test
    public void menuDeletesOwnPostsAndReportsOthers() throws Exception {
        startFeed();
        card(list, 0).findViewById(R.id.opcoes).performClick();
        // Post 12 belongs to another user, so the menu offers share and report.
        assertEquals(List.of(R.id.compartilharPost, R.id.reportarAbuso), popupItemIds());
        clickPopupItem(R.id.reportarAbuso);
        TestSupport.settle(100);
        // Report opens the dialog under the tag reportar_abuso, the same one CommentsTest drives.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("reportar_abuso"));

        // Post 10 is Ana's own: delete, and the card leaves the list once the backend confirms.
        card(list, 2).findViewById(R.id.opcoes).performClick();
        assertEquals(List.of(R.id.compartilharPost, R.id.excluir), popupItemIds());
        clickPopupItem(R.id.excluir);
        // Once the backend confirms, post 9 moves up into position 2.
        TestSupport.waitUntil(() -> idAt(2) == 9);
        assertEquals(main.getString(R.string.conteudo_excluido), ShadowToast.getTextOfLatestToast());
        assertNull(backendPost(10));
    }

    @Test
    public void openPostAndNewPostResultsUpdateTheList() throws Exception {
        startFeed();
        card(list, 1).performClick();
        // Tapping card 1, post 11, starts PostActivity for a result.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PostActivity.class.getName(), opened.intent.getComponent().getClassName());

        // Liked in the post screen, then back: the card shows the returned post.
        PostActivity post = Robolectric.buildActivity(PostActivity.class, opened.intent).setup().get();
        TestSupport.settle(300);
        post.findViewById(R.id.curtir).performClick();
        post.onBackPressed();
        // PostActivity's own result intent is passed back to the feed, as Android would on return.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        TestSupport.settle(100);
        // The card now shows the like made in the post screen.
        assertEquals("1", text(card(list, 1), R.id.curtir));

        // Ana's own post 10, deleted in the post screen, comes back null: its card goes.
        card(list, 2).performClick();
        opened = shadowOf(main).getNextStartedActivityForResult();
        post = Robolectric.buildActivity(PostActivity.class, opened.intent).setup().get();
        TestSupport.settle(300);
        assertNotNull(shadowOf(post).getOptionsMenu().findItem(R.id.excluir));
        // Deleting from the post screen's menu finishes that screen, and its result is then handed
        // to the feed.
        shadowOf(post).clickMenuItem(R.id.excluir);
        TestSupport.waitUntil(post::isFinishing);
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        TestSupport.settle(100);
        // Card 2 is now post 9, and the backend no longer has post 10.
        assertEquals(9, idAt(2));
        assertNull(backendPost(10));

        // The FAB writes a new post; the created post comes back on top.
        main.findViewById(R.id.fab).performClick();
        Intent novo = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NovoPostActivity.class.getName(), novo.getComponent().getClassName());
        // Post 3 is returned as the new post and must be placed at position 0.
        shadowOf(main).receiveResult(novo, Activity.RESULT_OK, new Intent().putExtra("post", backendPost(3)));
        TestSupport.settle(100);
        assertEquals(3, idAt(0));
    }

    @Test
    public void bellShowsTheUnreadCountCappedAt99AndOpensTheCentre() throws Exception {
        // The CommentApi is built while token-bruno is signed in, and Ana signs in again before
        // the feed starts.
        TestSupport.signIn("token-bruno");
        CommentApi bruno = TestSupport.retrofit().create(CommentApi.class);
        TestSupport.signIn("token-ana");
        startFeed();
        View bell = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.notificacoes).getActionView();
        TextView badge = bell.findViewById(R.id.badgeNotificacoes);
        // Ana starts with 8 unread notifications.
        TestSupport.waitUntil(() -> "8".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Left and resumed (another screen on top, then back), the feed still hears the pushes.
        controller.pause().resume();
        // Lets the resume finish before the pushes below.
        TestSupport.settle(600);
        // 92 more comments on Ana's post make 100 unread; a push broadcast refetches the count.
        for (int i = 0; i < 92; i++) bruno.postComment(1, new Texto("Comentário " + i)).execute();
        android.support.v4.content.LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("novaNotificacao"));
        // 8 plus 92 is 100, which the badge shows as 99+ because it caps at 99.
        TestSupport.waitUntil(() -> "99+".equals(badge.getText().toString()));

        // Tapping the bell must start the notification centre.
        bell.performClick();
        assertEquals(CentralNotificacaoActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** An item with no "tipo", or a null one, parses as no item (the loader drops it); the rest still parse. */
    @Test
    public void itemsWithoutATypeDoNotBreakTheFeed() throws Exception {
        // Parses through TestSupport's Retrofit converter for a list of FeedItem.
        Converter<ResponseBody, List<FeedItem>> feed = TestSupport.retrofit().responseBodyConverter(
                new TypeToken<List<FeedItem>>() {}.getType(), new Annotation[0]);
        List<FeedItem> parsed = feed.convert(ResponseBody.create(MediaType.parse("application/json"),
                "[{\"idPost\": 1}, {\"tipo\": null, \"idPost\": 2}, {\"tipo\": \"POST\", \"idPost\": 3}]"));
        // All three entries stay in the list, and only the one with tipo POST becomes a Post.
        assertEquals(3, parsed.size());
        assertNull(parsed.get(0));
        assertNull(parsed.get(1));
        assertEquals(3, ((Post) parsed.get(2)).getIdPost());
    }

    @Test
    public void aFailedPageOffersRetry() throws Exception {
        // The first page request fails while the backend is paused.
        backend.pause();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        // Waits for the feed error text to appear on screen.
        TestSupport.waitUntil(() -> TestSupport.findText(root, main.getString(R.string.erro_mural)) != null);

        backend.resume();
        // The retry action, tapped after the backend is back, loads the first page again.
        TestSupport.findText(root, main.getString(R.string.tentar_novamente)).performClick();
        list = feedList(main);
        // Passes only once the items have loaded and the error text is gone.
        TestSupport.waitUntil(() -> items().size() >= 10 && TestSupport.findText(root, main.getString(R.string.erro_mural)) == null);
    }
}
