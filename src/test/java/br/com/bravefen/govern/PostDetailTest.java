/*
 * Exercises the post screen, the report-abuse dialog opened from its menu, and the full-screen
 * image viewer, against a backend started fresh for each test. open builds PostActivity from an
 * intent shaped like the feed's: the post as the backend returns it, plus a list position of 4,
 * which the screen must hand back on Back. The tests change backend state directly through the
 * Retrofit APIs, adding a comment or a post with an image. They read it back through
 * FeedTest.backendPost to confirm what the screen sent. Network answers arrive asynchronously, so
 * outcomes are awaited with TestSupport.waitUntil rather than asserted straight after a click.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.ImageActivity;
import br.com.bravefen.govern.activity.PostActivity;
import br.com.bravefen.govern.model.Texto;
import br.com.bravefen.govern.politico.Post;
import br.com.bravefen.govern.politico.ReportCategory;
import br.com.bravefen.govern.service.CommentApi;
import br.com.bravefen.govern.service.PostApi;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** Job 8, the post screen (PostActivity, PostFragment); job 10, reporting a post; job 14, the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

    private GovernBackend backend;
    /**
     * The controller is kept so a test can drive the lifecycle further after setup, for example
     * pausing and saving state mid-request.
     */
    private ActivityController<PostActivity> controller;
    private PostActivity activity;

    @Before
    public void startBackend() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.signIn("token-ana");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Opens the post as the feed does (PostActions.openPost): the post and its list position. */
    private void open(int idPost) throws Exception {
        // The position 4 has no meaning of its own; it is only checked to come back unchanged in
        // the result.
        Intent intent = new Intent().putExtra("post", FeedTest.backendPost(idPost)).putExtra("adapterPosition", 4);
        controller = Robolectric.buildActivity(PostActivity.class, intent).setup();
        activity = controller.get();
        // Lets the screen's first load of the post answer before the assertions read its views.
        TestSupport.settle(300);
    }

    private String text(int id) {
        // The lookup goes through the activity's window, so it also finds views inside the post
        // fragment.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePostRefreshesLikesAndHandsItBack() throws Exception {
        open(6); // Carla's (verified), Belo Horizonte, liked by Ana, one comment
        assertEquals("Carla Mendes", text(R.id.titulo));
        assertTrue(text(R.id.subtitulo).endsWith(" - Belo Horizonte"));
        assertEquals("1", text(R.id.curtir));
        // The delete item is absent because the signed-in user is not the post's author.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.excluir));

        // The comment is added behind the screen's back, so the count on screen changes only after
        // a pull to refresh fetches the post again.
        TestSupport.retrofit().create(CommentApi.class).postComment(6, new Texto("Boa pergunta")).execute();
        FeedTest.pullToRefresh(activity.findViewById(R.id.swipeRefreshLayout));
        TestSupport.waitUntil(() -> "2".equals(text(R.id.comentarios)));

        // Disliking a liked post updates both counters at once, from 1 and 0 to 0 and 1, before
        // the backend has confirmed. The following wait then checks that the backend stored the
        // new state.
        activity.findViewById(R.id.nao_curtir).performClick();
        assertEquals("0", text(R.id.curtir));
        assertEquals("1", text(R.id.nao_curtir));
        TestSupport.waitUntil(() -> FeedTest.backendPost(6).getSituacaoCurtida() == Post.LikeState.NAO_CURTIDA);

        // Back finishes with RESULT_OK, returning the untouched list position and the refreshed
        // post. Its comment count of 2 shows it is the reloaded copy, not the one passed in.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra("adapterPosition", -1));
        assertEquals(2, ((Post) shadowOf(activity).getResultIntent().getSerializableExtra("post")).getComentarios());
    }

    @Test
    public void aReportShowsItsCategoryAndAMapWithItsMarker() throws Exception {
        open(7); // a benfeitoria ("Obra concluída") at -23.5553, -46.6625
        // The report block is shown only for reports. Post 7 is an improvement, so its title reads
        // as benfeitoria.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blocoCategoriaDenuncia).getVisibility());
        assertEquals(activity.getString(R.string.benfeitoria), text(R.id.tituloDenuncia));
        assertEquals("Obra concluída", text(R.id.categoriaDenuncia));

        // The map fragment is nested: it sits in the child manager of the fragment hosted in
        // post_fragment_container.
        SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.post_fragment_container).getChildFragmentManager()
                .findFragmentById(R.id.frameMapaLocalizacao);
        // A list holds the map because the callback lambda cannot assign to a local variable.
        List<GoogleMap> ready = new ArrayList<>();
        map.getMapAsync(ready::add);
        TestSupport.waitUntil(() -> !ready.isEmpty());
        assertEquals(1, ready.get(0).getMarkers().size());
        assertEquals(new LatLng(-23.5553, -46.6625), ready.get(0).getMarkers().get(0).getPosition());

        // A refresh answered after the screen saved its state (home pressed meanwhile) leaves it whole.
        FeedTest.pullToRefresh(activity.findViewById(R.id.swipeRefreshLayout));
        // The refresh started above may answer after state is saved and the screen is stopped. The
        // settle lets that answer arrive; the test passes if handling it throws nothing.
        controller.pause().saveInstanceState(new Bundle()).stop();
        TestSupport.settle(300);
    }

    /** NATIVE graphics: Fresco decodes into a reused bitmap, which the LEGACY BitmapFactory leaves unused. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theImageOpensTheViewerWhichShowsTheThumbFirstThenThePictureAndCloses() throws Exception {
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // Encodes a 40 by 30 pixel JPEG in memory; the later proportion check compares against
        // these dimensions.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // A post carrying the image is created through the API as the signed-in user. It is the
        // post with id 13 that the test opens next.
        TestSupport.retrofit().create(PostApi.class).createPost(new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("anexo", "a.jpg", RequestBody.create(MediaType.parse("image/jpeg"), picture.toByteArray())).build()).execute();
        open(13);
        activity.findViewById(R.id.imagem).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the post's attachment and thumbnail URLs as extras, exactly as the
        // backend returns them.
        assertEquals(FeedTest.backendPost(13).getUrlAnexo(), viewer.getStringExtra("urlImagem"));
        assertEquals(FeedTest.backendPost(13).getUrlThumbnail(), viewer.getStringExtra("urlThumb"));

        // Fixed URLs on the local backend's port. The viewer is started with them directly instead
        // of the extras read above.
        String full = "http://localhost:8089/api/imagem/1", thumb = "http://localhost:8089/api/imagem/2";
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class,
                new Intent().putExtra("urlImagem", full).putExtra("urlThumb", thumb)).setup().get();
        // Fresco's increasing-quality source lists the image, then the thumbnail shown until it arrives.
        SimpleDraweeView photo = image.findViewById(R.id.photo_drawee_view);
        // The controller's text lists its image sources in order, so comparing indexes checks that
        // the full image comes before the thumbnail.
        String sources = photo.getController().toString();
        assertTrue(sources.indexOf("{request=ImageRequest{uri=" + full) >= 0);
        assertTrue(sources.indexOf("{request=ImageRequest{uri=" + thumb) > sources.indexOf(full));
        // The posted picture (imagem/1; no imagem/2 exists) reaches the view whole, in its own proportions.
        TestSupport.waitUntil(photo.getHierarchy()::hasImage);
        RectF shown = new RectF();
        photo.getHierarchy().getActualImageBounds(shown);
        // 40 / 30 is about 1.333. A ratio within 0.01 of it means the picture was not stretched to
        // the view's shape.
        assertEquals(40 / 30f, shown.width() / shown.height(), 0.01);
        // The bounds lie inside the view, so no part of the picture is cropped off.
        assertTrue(new RectF(0, 0, photo.getWidth(), photo.getHeight()).contains(shown));
        image.findViewById(R.id.fechar).performClick();
        assertTrue(image.isFinishing());

        // Without image extras the viewer finishes during setup.
        assertTrue(Robolectric.buildActivity(ImageActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void reportingAPostOffersTheCategoriesAndTellsTheOutcome() throws Exception {
        open(6);
        shadowOf(activity).clickMenuItem(R.id.reportarAbuso);
        TestSupport.settle(100);
        AlertDialog dialog = CommentsTest.reportDialog(activity.getSupportFragmentManager());
        // The dialog lists one row per ReportCategory value, in declaration order; row 2 is "Spam
        // ou Fraude".
        assertEquals(ReportCategory.values().length, dialog.getListView().getAdapter().getCount());
        assertEquals("Spam ou Fraude", dialog.getListView().getAdapter().getItem(2).toString());
        // The positive button stays disabled while no category is selected.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // "reportar" sends only once a category is chosen
        CommentsTest.report(activity.getSupportFragmentManager(), 2);
        // Success is reported only through a toast, so the wait compares the latest toast text.
        TestSupport.waitUntil(() -> activity.getString(R.string.abuso_reportado).equals(ShadowToast.getTextOfLatestToast()));

        // With the backend paused, the second report fails and shows the error toast instead. The
        // backend is resumed before the test ends.
        backend.pause();
        shadowOf(activity).clickMenuItem(R.id.reportarAbuso);
        TestSupport.settle(100);
        CommentsTest.report(activity.getSupportFragmentManager(), 0);
        TestSupport.waitUntil(() -> activity.getString(R.string.erro_reportar_abuso).equals(ShadowToast.getTextOfLatestToast()));
        backend.resume();
    }
}
