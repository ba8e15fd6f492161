/*
 * Exercises the new-post flow against the test backend. It covers NovoPostActivity's text, photo,
 * city and politician tagging and publishing, the report mode set by intent extras, and
 * SelecionarPoliticosActivity on its own. The screens NovoPostActivity starts for a result never
 * run: pick clicks the button, takes the recorded intent and, when given data, answers as that
 * screen would. choosePhoto writes both the gallery file and the crop output, so the upload can be
 * compared byte for byte. Published posts are read back through the Retrofit APIs and by
 * downloading the attachment URL.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.NovoPostActivity;
import br.com.bravefen.govern.activity.SelecionarCidadeActivity;
import br.com.bravefen.govern.activity.SelecionarPoliticosActivity;
import br.com.bravefen.govern.model.CategoriaDenuncia;
import br.com.bravefen.govern.network.Session;
import br.com.bravefen.govern.politico.City;
import br.com.bravefen.govern.politico.FeedItem;
import br.com.bravefen.govern.politico.Post;
import br.com.bravefen.govern.service.CityApi;
import br.com.bravefen.govern.service.PoliticianApi;
import br.com.bravefen.govern.service.PostApi;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Job 11: a new post (NovoPostActivity, SelecionarPoliticosActivity, MarcacaoPoliticoAdapter). */
@RunWith(RobolectricTestRunner.class)
public class NewPostTest {

    private GovernBackend backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // FileProvider keeps the folders it read in a static cache, while each test has folders of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection opens it. Clearing it must happen before any screen
        // builds a content URI, so that FileProvider reads this test's folders again.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        backend = TestSupport.startBackend();
        TestSupport.signIn("token-ana");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static NovoPostActivity start(Intent intent) throws Exception {
        // setup brings the screen to resumed. settle then gives the map fragment and the first
        // loads time to run.
        NovoPostActivity screen = Robolectric.buildActivity(NovoPostActivity.class, intent).setup().get();
        TestSupport.settle(200);
        return screen;
    }

    /** Clicks the button, then answers the activity it started as that activity would. */
    private static Intent pick(Activity screen, int button, int resultCode, Intent data) {
        screen.findViewById(button).performClick();
        // The request code is kept with the intent, so receiveResult routes the answer back to the
        // waiting screen. With data null, the intent is returned unanswered, so the test can build
        // and drive the started screen itself.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (data != null) shadowOf(screen).receiveResult(started, resultCode, data);
        return started;
    }

    private static City city(String name) throws Exception {
        // Takes the first match of the backend's city search for the given name.
        return TestSupport.retrofit().create(CityApi.class).searchCities(name).execute().body().get(0);
    }

    private static GoogleMap map(NovoPostActivity screen) throws Exception {
        // A one-element array lets the lambda store the map. The callback arrives asynchronously,
        // hence the wait.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapaLocalizacao))
                .getMapAsync(m -> map[0] = m);
        TestSupport.waitUntil(() -> map[0] != null);
        return map[0];
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The gallery hands back a picture; android-crop writes the square crop into the screen's file, returned. */
    private File choosePhoto(NovoPostActivity screen) throws Exception {
        // A non-square 40×30 red image saved as JPEG at quality 90. The same bytes are used for
        // the gallery pick and for the crop output, so the upload must equal them.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File picked = new File(app.getFilesDir(), "galeria.jpg");
        Files.write(picked.toPath(), jpeg.toByteArray());
        // The photo button starts a chooser. Answering it with the file URI makes the screen start
        // the crop next.
        Intent chooser = pick(screen, R.id.selecionarFoto, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(picked), crop.getData());
        // max_x caps the crop at 1280 pixels wide.
        assertEquals(1280, crop.getIntExtra("max_x", 0));
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop never runs, so the test writes its output itself, named by the output URI's
        // last path segment inside the cache's resized_pictures folder.
        File cropped = new File(app.getCacheDir(), "resized_pictures/" + output.getLastPathSegment());
        Files.write(cropped.toPath(), jpeg.toByteArray());
        // Once the crop result arrives with that output URI, the photo block must be visible.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.blocoFoto).getVisibility());
        return cropped;
    }

    @Test
    public void postWithPhotoCityAndTaggedPoliticiansReachesTheBackend() throws Exception {
        NovoPostActivity screen = start(null);
        ((EditText) screen.findViewById(R.id.texto)).setText("  Praça limpa hoje ");
        // The padded text checks that publishing trims it. The bytes are kept to compare with the
        // upload.
        byte[] jpeg = Files.readAllBytes(choosePhoto(screen).toPath());

        // The city, with its map preview framed on the city's bounds.
        pick(screen, R.id.selecionarLocalizacao, Activity.RESULT_OK, new Intent().putExtra("cidade", city("Campinas")));
        // Framing the camera happens asynchronously, so the test waits until the latitude is
        // within 0.1 of Campinas at -22.9.
        GoogleMap map = map(screen);
        TestSupport.waitUntil(() -> Math.abs(map.getCameraPosition().target.latitude - -22.9) < 0.1);
        // The label shows the city and state in upper case, joined by a dash.
        assertEquals("CAMPINAS – SÃO PAULO", text(screen, R.id.labelLocalizacao));
        assertTrue(screen.findViewById(R.id.mapaLocalizacao).isShown());

        // Politicians of the user's city, then of another city: one found by the name filter, one from the list.
        Intent selecao = pick(screen, R.id.selecionarPoliticos, 0, null);
        // Built from the recorded intent, so the selector gets whatever tagged list the post
        // screen passed.
        SelecionarPoliticosActivity selector = Robolectric.buildActivity(SelecionarPoliticosActivity.class, selecao).setup().get();
        RecyclerView politicos = selector.findViewById(R.id.politicos);
        // Three politicians of the signed-in user's city, then two once Belo Horizonte is chosen.
        TestSupport.waitUntil(() -> politicos.getChildCount() == 3);
        pick(selector, R.id.selecionarCidade, Activity.RESULT_OK, new Intent().putExtra("cidade", city("Belo Horizonte")));
        TestSupport.waitUntil(() -> politicos.getChildCount() == 2);
        assertEquals("Belo Horizonte", text(selector, R.id.selecionarCidade));
        EditText busca = selector.findViewById(R.id.buscaPoliticos);
        busca.setText("LUIZA");
        TestSupport.settle(100);
        // The name filter narrows the two politicians to one, and that one is clicked.
        assertEquals(1, politicos.getChildCount());
        politicos.getChildAt(0).performClick();
        busca.setText("");
        TestSupport.settle(100);
        // Clicking the first row of the full list tags a different politician, since two end up
        // tagged.
        politicos.getChildAt(0).performClick();
        selector.findViewById(R.id.selecionar).performClick();
        // The selector's own result is delivered to the post screen by hand.
        shadowOf(screen).receiveResult(selecao, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        TestSupport.settle(100);
        RecyclerView marcados = screen.findViewById(R.id.listaPoliticos);
        assertEquals(2, marcados.getChildCount());
        // José Antônio Ferreira is untagged again before publishing.
        marcados.getChildAt(0).findViewById(R.id.removerPolitico).performClick();
        TestSupport.settle(500);
        // The adapter count is checked after the removal, leaving one tagged politician, and the
        // politicians block stays visible.
        assertEquals(1, marcados.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.blocoPoliticos).getVisibility());

        screen.findViewById(R.id.publicar).performClick();
        // Publishing is asynchronous. Success finishes the screen with RESULT_OK and the created
        // post as an extra.
        TestSupport.waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Post created = (Post) shadowOf(screen).getResultIntent().getSerializableExtra(NovoPostActivity.Companion.getPostExtraKey());
        assertEquals("Praça limpa hoje", created.getTexto());

        FeedItem stored = TestSupport.retrofit().create(PostApi.class).getPost(created.getIdPost()).execute().body();
        // Read back from the backend: the post is stored with the chosen city.
        assertEquals("Campinas", ((Post) stored).getNomeCidade());
        byte[] image = new OkHttpClient().newCall(new Request.Builder().url(created.getUrlAnexo()).build())
                .execute().body().bytes();
        // The downloaded attachment equals the bytes written as the crop output, so the cropped
        // file is what was uploaded.
        assertArrayEquals(jpeg, image);
        PoliticianApi politicianApi = TestSupport.retrofit().create(PoliticianApi.class);
        // Politician 5 has the new post as its latest mention. Politician 4, untagged before
        // publishing, must not have it at all.
        assertEquals(created.getIdPost(), ((Post) politicianApi.getMentions(5, null, 10).execute().body().get(0)).getIdPost());
        assertTrue(politicianApi.getMentions(4, null, 10).execute().body().stream()
                .noneMatch(item -> ((Post) item).getIdPost() == created.getIdPost()));
    }

    /** Removed after the app was left and resumed, the photo is neither kept nor sent. */
    @Test
    public void aPhotoRemovedAfterLeavingTheAppIsNotSent() throws Exception {
        // The controller is kept so the test can drive the lifecycle by hand.
        ActivityController<NovoPostActivity> controller = Robolectric.buildActivity(NovoPostActivity.class).setup();
        NovoPostActivity screen = controller.get();
        TestSupport.settle(200);
        File cropped = choosePhoto(screen);
        // Leaving and returning without destroying the screen, with its state saved. Removing the
        // photo afterwards must still delete the cropped file.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();
        screen.findViewById(R.id.removerFoto).performClick();
        assertFalse(cropped.exists());

        ((EditText) screen.findViewById(R.id.texto)).setText("Sem foto");
        screen.findViewById(R.id.publicar).performClick();
        TestSupport.waitUntil(screen::isFinishing);
        // Published with no photo, the post has no attachment URL.
        assertNull(((Post) shadowOf(screen).getResultIntent().getSerializableExtra(NovoPostActivity.Companion.getPostExtraKey())).getUrlAnexo());
    }

    /** With no city saved yet, tagging politicians asks for a city first, then lists its politicians. */
    @Test
    public void taggingWithNoCityAsksForOneFirst() throws Exception {
        // Signs in as a user with no saved city. Logging out first clears the earlier session.
        Session.logout(app);
        TestSupport.signIn("token-nova-pessoa");
        SelecionarPoliticosActivity selector = Robolectric.buildActivity(SelecionarPoliticosActivity.class,
                new Intent().putExtra("politicos", new ArrayList<Integer>())).setup().get();
        // On creation with no city, the selector immediately starts the city picker.
        Intent picker = shadowOf(selector).getNextStartedActivityForResult().intent;
        assertEquals(SelecionarCidadeActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(selector).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("cidade", city("Belo Horizonte")));
        RecyclerView politicos = selector.findViewById(R.id.politicos);
        // After the picked city arrives, its two politicians are listed.
        TestSupport.waitUntil(() -> politicos.getChildCount() == 2);
    }

    @Test
    public void emptyPostIsRefused() throws Exception {
        NovoPostActivity screen = start(null);
        ((EditText) screen.findViewById(R.id.texto)).setText(" \n\t ");
        screen.findViewById(R.id.publicar).performClick();
        TestSupport.settle(300);

        assertEquals(app.getString(R.string.digite_mensagem_escolha_foto), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // After the refusal a toast explains why, the screen stays open and the progress view is
        // hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.progresso).getVisibility());
    }

    @Test
    public void reportModeNeedsBothLocationAndCategory() {
        // Each start below copies this intent and adds only one of category and location. Building
        // the screen then throws IllegalStateException.
        Intent report = new Intent().putExtra(NovoPostActivity.Companion.isDenunciaKey(), true);
        CategoriaDenuncia buraco = new CategoriaDenuncia(1, "Buraco na via", "");
        assertThrows(IllegalStateException.class, () -> start(new Intent(report)
                .putExtra(NovoPostActivity.Companion.getCategoriaDenunciaKey(), buraco)));
        assertThrows(IllegalStateException.class, () -> start(new Intent(report)
                .putExtra(NovoPostActivity.Companion.getLocalizacaoKey(), new LatLng(-23.56, -46.65))));
    }

    @Test
    public void failuresShowTheServersMessageOrTheDefaultAndHideTheMapPreview() throws Exception {
        // The server rejects a report of a category it does not know, with its own message.
        NovoPostActivity report = start(new Intent()
                .putExtra(NovoPostActivity.Companion.isDenunciaKey(), true)
                .putExtra(NovoPostActivity.Companion.getLocalizacaoKey(), new LatLng(-23.56, -46.65))
                .putExtra(NovoPostActivity.Companion.getCategoriaDenunciaKey(), new CategoriaDenuncia(99, "Outra", "")));
        ((EditText) report.findViewById(R.id.texto)).setText("Poste caído");
        report.findViewById(R.id.publicar).performClick();
        // Category 99 is unknown to the backend, which answers with its own message. The screen
        // stays open with progress hidden.
        TestSupport.waitUntil(() -> "Categoria não encontrada.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(report.isFinishing());
        assertEquals(View.GONE, report.findViewById(R.id.progresso).getVisibility());

        // A city the server cannot frame hides the map preview; a later city shows it again.
        NovoPostActivity post = start(null);
        // City 999 is unknown to the backend, so it cannot be framed. Gson's default lenient
        // parsing accepts the unquoted keys and single quotes.
        City nenhures = new Gson().fromJson("{idCidade: 999, nomeCidade: 'Nenhures', estado: {nomeEstado: 'X'}}", City.class);
        pick(post, R.id.selecionarLocalizacao, Activity.RESULT_OK, new Intent().putExtra("cidade", nenhures));
        TestSupport.waitUntil(() -> !post.findViewById(R.id.mapaLocalizacao).isShown());
        pick(post, R.id.selecionarLocalizacao, Activity.RESULT_OK, new Intent().putExtra("cidade", city("Belo Horizonte")));
        TestSupport.waitUntil(() -> post.findViewById(R.id.mapaLocalizacao).isShown());
        // Belo Horizonte is framed near latitude -19.9, within 0.1.
        assertEquals(-19.9, map(post).getCameraPosition().target.latitude, 0.1);

        // With no answer at all, the default message.
        backend.stop();
        ((EditText) post.findViewById(R.id.texto)).setText("Sem rede");
        // With the backend stopped there is no response at all, so the screen's default error
        // message is shown.
        post.findViewById(R.id.publicar).performClick();
        TestSupport.waitUntil(() -> app.getString(R.string.erro_criar_post).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(post.isFinishing());
        // A new backend is started so that the @After stop acts on a running one.
        backend = TestSupport.startBackend();
    }
}
