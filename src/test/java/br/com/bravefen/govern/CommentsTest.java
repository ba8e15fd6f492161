/*
 * Checks a post's comment dialog against the backend replacement, signed in as Ana. The first test
 * opens the comments from a feed card, adds two comments, deletes one of Ana's and reports
 * Carla's. It then checks that closing the dialog writes the new count onto the card. The second
 * test opens the comments while the backend is paused, then resumes the backend and the activity
 * and expects the list to load.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.MainActivity;
import br.com.bravefen.govern.service.CommentApi;

/** Job 9, a post's comments (ComentariosFragment, ComentarioAdapter), and job 10 for a comment (ReportAbuseDialog). */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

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

    private static int backendComments(int idPost) throws Exception {
        // Asks the backend rather than the screen, so the count reflects what was actually saved.
        return TestSupport.retrofit().create(CommentApi.class).getComments(idPost).execute().body().size();
    }

    static AlertDialog reportDialog(FragmentManager manager) {
        // Looks the dialog fragment up again by its tag, reportar_abuso, on each call.
        return (AlertDialog) ((DialogFragment) manager.findFragmentByTag("reportar_abuso")).getDialog();
    }

    /** Picks a category in the open report dialog and sends it. */
    static void report(FragmentManager manager, int category) {
        // Passes the category index as both position and id to check that row of the dialog's
        // list.
        reportDialog(manager).getListView().performItemClick(null, category, category);
        // Sends the report with the checked category.
        reportDialog(manager).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listAddDeleteOwnReportOthersAndHandTheCountBackToTheCard() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = FeedTest.feedList(main);
        // Waits for the first page before touching card 2.
        TestSupport.waitUntil(() -> feed.getAdapter().getItemCount() >= 10);
        // Card 2 is Ana's post 10, with one comment by Carla.
        FeedTest.card(feed, 2).findViewById(R.id.comentarios).performClick();
        TestSupport.settle(100);
        DialogFragment comentarios = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("postComentarios");
        RecyclerView list = comentarios.getView().findViewById(R.id.comentarios);
        // Carla's one comment loads first.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1);

        EditText novo = comentarios.getView().findViewById(R.id.novoComentario);
        for (String texto : new String[] {"Primeiro", "Segundo"}) {
            novo.setText(texto);
            comentarios.getView().findViewById(R.id.comentar).performClick();
            // The field clears once a comment is sent, so each send is awaited before the next
            // text is typed.
            TestSupport.waitUntil(() -> novo.getText().length() == 0);
        }
        // One existing comment plus two new ones makes 3.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 3);

        // Ana's own comment offers delete, Carla's offers report.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.opcoes).performClick();
        // Position 2 holds one of Ana's new comments, so only delete is offered.
        assertEquals(List.of(R.id.excluir), FeedTest.popupItemIds());
        FeedTest.clickPopupItem(R.id.excluir);
        // Three comments less the deleted one leaves 2, both on screen and in the backend.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(main.getString(R.string.comentario_excluido), ShadowToast.getTextOfLatestToast());
        assertEquals(2, backendComments(10));

        // Position 0 is Carla's earlier comment, which offers only report.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.opcoes).performClick();
        assertEquals(List.of(R.id.reportarAbuso), FeedTest.popupItemIds());
        FeedTest.clickPopupItem(R.id.reportarAbuso);
        TestSupport.settle(100);
        // Category 2 is picked. The success toast shows that the backend accepted the report.
        report(main.getSupportFragmentManager(), 2);
        TestSupport.waitUntil(() -> main.getString(R.string.abuso_reportado).equals(ShadowToast.getTextOfLatestToast()));

        // Closing the comments hands the new count to the card it was opened from.
        TestSupport.find(comentarios.getView().findViewById(R.id.toolbar), v -> v instanceof ImageButton).performClick();
        TestSupport.settle(100);
        // The card for post 10 went from 1 comment to 2.
        assertEquals("2", FeedTest.text(FeedTest.card(feed, 2), R.id.comentarios));
    }

    /** Comments that had not loaded when the app was left load when it comes back. */
    @Test
    public void commentsNotLoadedBeforeLeavingLoadOnReturn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RecyclerView feed = FeedTest.feedList(main);
        TestSupport.waitUntil(() -> feed.getAdapter().getItemCount() >= 10);
        // With the backend paused, the first comments request fails and a toast shows the load
        // error.
        backend.pause();
        FeedTest.card(feed, 2).findViewById(R.id.comentarios).performClick();
        TestSupport.waitUntil(() -> main.getString(R.string.erro_carregar_comentarios).equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView list = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("postComentarios"))
                .getView().findViewById(R.id.comentarios);

        backend.resume();
        // Pausing and resuming the activity triggers the new load. The list must then become
        // visible with Carla's one comment.
        controller.pause().resume();
        TestSupport.waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 1);
    }
}
