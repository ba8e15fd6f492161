/*
 * Tests the politician summary and the screens it opens (mentions, reports, declared assets,
 * indicator vote, proposal PDF and post) against a local backend, signed in as one user by
 * default. Helpers build the summary the way the politicians tab does, with the Politico from the
 * city's list as an extra, then wait until the spinner is gone. rows and texts flatten each
 * laid-out list row into one "a | b" string for comparison. rate gives a star rating through
 * synthetic touches on the RatingBar. The tall screen qualifier lets lists such as the seven asset
 * rows lay out at once, since rows reads only laid-out children.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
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
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.BensPoliticoActivity;
import br.com.bravefen.govern.activity.DenunciasPoliticoActivity;
import br.com.bravefen.govern.activity.MencoesPoliticoActivity;
import br.com.bravefen.govern.activity.PostActivity;
import br.com.bravefen.govern.activity.ResumoPoliticoActivity;
import br.com.bravefen.govern.activity.VotoIndicadoresActivity;
import br.com.bravefen.govern.adapter.base.PagedAdapter;
import br.com.bravefen.govern.model.Indicator;
import br.com.bravefen.govern.model.Politico;
import br.com.bravefen.govern.politico.FeedItem;
import br.com.bravefen.govern.politico.Post;
import br.com.bravefen.govern.service.CityApi;
import br.com.bravefen.govern.service.PoliticianApi;
import br.com.bravefen.govern.service.PostApi;
import okhttp3.MultipartBody;

/** Jobs 20 to 23: the politician summary and what it opens: mentions and reports, the opinion vote, the assets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp-xhdpi")
public class PoliticianSummaryTest {

    private GovernBackend backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        backend = TestSupport.startBackend();
        // Every test starts signed in with this token; one test switches to another token itself.
        TestSupport.signIn("token-ana");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The intent the politicians tab starts the summary with: the politician of the city's list. */
    private Intent resumoIntent(int idCidade, int idPolitico) throws Exception {
        Intent intent = new Intent(app, ResumoPoliticoActivity.class);
        // Calls the backend, so it must run before any pause. If no politician matches, the intent
        // gets no "politico" extra; if several match, the last one wins.
        for (Politico p : TestSupport.retrofit().create(CityApi.class).getPoliticians(idCidade).execute().body()) {
            if (p.getIdPolitico() == idPolitico) intent.putExtra("politico", p);
        }
        return intent;
    }

    /** The summary as the politicians tab starts it, once loaded. */
    private ResumoPoliticoActivity resumo(int idCidade, int idPolitico, Integer posicao) throws Exception {
        Intent intent = resumoIntent(idCidade, idPolitico);
        // The summary returns this position in its result, so the list can tell which row to
        // update.
        if (posicao != null) intent.putExtra("posicao", posicao);
        ResumoPoliticoActivity resumo = Robolectric.buildActivity(ResumoPoliticoActivity.class, intent).setup().get();
        // The spinner going away signals that the load has finished; the settle then lets the
        // lists lay out their rows.
        TestSupport.waitUntil(() -> resumo.findViewById(R.id.progresso).getVisibility() == View.GONE);
        TestSupport.settle(100);
        return resumo;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text of each row of a list, "a | b" per row. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Reads only the children the RecyclerView has laid out, not every adapter item.
        // Non-breaking spaces become plain spaces, so formatted currency such as "R$ 120.000,00"
        // compares equal to a literal.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)).replace('\u00a0', ' '));
        return rows;
    }

    private static String texts(View view) {
        // A TextView gives its text even when that text is empty. The caller then drops it, so a
        // group with no text yields "" and adds no " | " piece.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> parts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) parts.add(t);
            }
        }
        return String.join(" | ", parts);
    }

    /** Touches the rating bar on the given star, as a user does. */
    private static void rate(Activity voto, int stars) {
        RatingBar bar = voto.findViewById(R.id.nota);
        // Taps short of the star's right edge: with 5 stars and stars = 4, x = 0.76 of the width,
        // which lies inside the fourth star and not on its border with the fifth. y is the
        // vertical middle.
        float x = bar.getWidth() * (stars - 0.2f) / bar.getNumStars(), y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP 10 ms apart at the same point make a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private VotoIndicadoresActivity voto(Intent intent, int tabs) throws Exception {
        VotoIndicadoresActivity voto = Robolectric.buildActivity(VotoIndicadoresActivity.class, intent).setup().get();
        // The tab count is known only once the indicators have loaded, so the expected count
        // doubles as the load signal.
        TestSupport.waitUntil(() -> voto.<TabLayout>findViewById(R.id.tablayout).getTabCount() == tabs);
        return voto;
    }

    private String startedClass() {
        // Takes the next started activity off the queue, so each call sees a different launch;
        // gives null when nothing was started.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void summaryShowsThePoliticianFollowReachesTheBackendAndGoesBackWithThePosition() throws Exception {
        ResumoPoliticoActivity resumo = resumo(3550308, 1, 3);
        assertEquals("Helena Prado", text(resumo, R.id.nomePolitico));
        assertTrue(text(resumo, R.id.descricao).startsWith("Administradora pública"));
        assertEquals("52 anos", text(resumo, R.id.idade));
        assertEquals("Seguindo", text(resumo, R.id.seguir));
        assertEquals("2 seguidores", text(resumo, R.id.seguidores));
        assertEquals("1 menção", text(resumo, R.id.mencoes));
        assertEquals("2 denúncias", text(resumo, R.id.denuncias));
        // Ana has voted on every indicator: the average (votes 4+3, 2+3, 3 on 1..5 → 50 %) and each bar.
        assertEquals(View.GONE, resumo.findViewById(R.id.voteParaVer).getVisibility());
        assertEquals(View.VISIBLE, resumo.findViewById(R.id.mudarVotos).getVisibility());
        assertEquals(List.of("A nota é 5.0", "SAÚDE", "TRANSPORTE", "TRANSPARÊNCIA"),
                rows(resumo.findViewById(R.id.indicadores)));
        assertEquals(List.of("Eleições 2016 | R$ 1.332.000,00"), rows(resumo.findViewById(R.id.bensDeclarados)));

        // Unfollowing drops the count from 2 to 1 and switches to the singular form; the backend
        // agrees.
        resumo.findViewById(R.id.seguir).performClick();
        TestSupport.waitUntil(() -> text(resumo, R.id.seguir).equals("Seguir"));
        assertEquals("1 seguidor", text(resumo, R.id.seguidores));
        assertFalse(TestSupport.retrofit().create(PoliticianApi.class).getPolitician(1).execute().body().getEstaSeguindo());

        // Going back sets RESULT_OK with the same position and the updated Politico, so the caller
        // can refresh that row.
        resumo.onBackPressed();
        ShadowActivity shadow = shadowOf(resumo);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(3, shadow.getResultIntent().getIntExtra("posicao", -1));
        assertFalse(((Politico) shadow.getResultIntent().getSerializableExtra("politico")).getEstaSeguindo());
    }

    /** Until the politician loads (here it fails), its buttons do nothing; the retry loads it. */
    @Test
    public void buttonsWaitForThePoliticianToLoad() throws Exception {
        // The intent is built before the pause because building it calls the backend.
        Intent intent = resumoIntent(3550308, 1);
        backend.pause();
        ResumoPoliticoActivity resumo = Robolectric.buildActivity(ResumoPoliticoActivity.class, intent).setup().get();
        // The snackbar shows that the load failed.
        TestSupport.waitUntil(() -> resumo.findViewById(R.id.snackbar_text) != null);
        // None of these buttons may act before the politician is loaded, so no activity is
        // started.
        for (int id : new int[] {R.id.seguir, R.id.avatar, R.id.mencoes, R.id.denuncias, R.id.voteParaVer}) {
            resumo.findViewById(id).performClick();
        }
        assertNull(shadowOf(resumo).getNextStartedActivity());

        backend.resume();
        // The snackbar's action retries the load; once it succeeds, the mentions counter works.
        resumo.findViewById(R.id.snackbar_action).performClick();
        TestSupport.waitUntil(() -> resumo.findViewById(R.id.progresso).getVisibility() == View.GONE);
        resumo.findViewById(R.id.mencoes).performClick();
        assertEquals(MencoesPoliticoActivity.class.getName(), startedClass());
    }

    @Test
    public void countsAssetsByTypeMentionsAndProposalsOpenTheirScreensAndZeroCountsNothing() throws Exception {
        ResumoPoliticoActivity resumo = resumo(3550308, 1, null);
        resumo.findViewById(R.id.mencoes).performClick();
        Intent mencoes = shadowOf(app).getNextStartedActivity();
        assertEquals(MencoesPoliticoActivity.class.getName(), mencoes.getComponent().getClassName());
        assertEquals(1, mencoes.getIntExtra("idPolitico", 0));
        resumo.findViewById(R.id.denuncias).performClick();
        assertEquals(DenunciasPoliticoActivity.class.getName(), startedClass());

        ((RecyclerView) resumo.findViewById(R.id.bensDeclarados)).getChildAt(0).findViewById(R.id.verBens).performClick();
        Intent bens = shadowOf(app).getNextStartedActivity();
        assertEquals(BensPoliticoActivity.class.getName(), bens.getComponent().getClassName());
        BensPoliticoActivity ativos = Robolectric.buildActivity(BensPoliticoActivity.class, bens).setup().get();
        assertEquals("Helena Prado", ativos.getSupportActionBar().getSubtitle());
        RecyclerView lista = ativos.findViewById(R.id.bens);
        TestSupport.waitUntil(() -> lista.getChildCount() == 7);
        assertEquals(List.of("Aplicação de renda fixa | R$ 120.000,00", "CDB em banco público | R$ 120.000,00",
                "Imóvel | R$ 1.150.000,00", "Apartamento de veraneio em Ubatuba | R$ 300.000,00",
                "Apartamento residencial em Pinheiros | R$ 850.000,00",
                "Veículo automotor terrestre | R$ 62.000,00", "Automóvel sedã 2014 | R$ 62.000,00"), rows(lista));

        // A device with a PDF viewer gets the proposal as a PDF.
        Uri pdf = Uri.parse("https://example.org/propostas/helena-prado-2016.pdf");
        // Registering an activity for ACTION_VIEW on a PDF makes the proposal button launch that
        // view intent with the PDF type.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf"), new ResolveInfo());
        ((RecyclerView) resumo.findViewById(R.id.propostasGoverno)).getChildAt(0).findViewById(R.id.verPropostaGoverno)
                .performClick();
        Intent proposta = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, proposta.getAction());
        assertEquals(pdf, proposta.getData());
        assertEquals("application/pdf", proposta.getType());

        // The first recent mention. Liking it reaches the backend, where post 1 then reads as
        // liked.
        View mencao = ((RecyclerView) resumo.findViewById(R.id.ultimasMencoes)).getChildAt(0);
        mencao.findViewById(R.id.curtir).performClick();
        TestSupport.settle(500);
        FeedItem curtido = TestSupport.retrofit().create(PostApi.class).getPost(1).execute().body();
        assertEquals(Post.LikeState.CURTIDA, ((Post) curtido).getSituacaoCurtida());
        // Tapping the row opens PostActivity for result with request code 101 and the mention's
        // post.
        mencao.performClick();
        ShadowActivity.IntentForResult post = shadowOf(resumo).getNextStartedActivityForResult();
        assertEquals(PostActivity.class.getName(), startedClass());
        assertEquals(101, post.requestCode);
        assertEquals(1, ((Post) post.intent.getSerializableExtra("post")).getIdPost());
        // The comments button shows a fragment tagged "postComentarios" over the summary, not a
        // new activity.
        mencao.findViewById(R.id.comentarios).performClick();
        TestSupport.settle(200);
        assertNotNull(resumo.getSupportFragmentManager().findFragmentByTag("postComentarios"));
        // The post screen hands back no post when it was deleted: the mention goes away.
        shadowOf(resumo).receiveResult(post.intent, Activity.RESULT_OK, new Intent().putExtra("adapterPosition", 0));
        assertEquals(0, ((RecyclerView) resumo.findViewById(R.id.ultimasMencoes)).getAdapter().getItemCount());

        // Luíza Rocha has no mention: the counter opens nothing.
        ResumoPoliticoActivity semMencoes = resumo(3106200, 5, null);
        assertEquals("0 menções", text(semMencoes, R.id.mencoes));
        semMencoes.findViewById(R.id.mencoes).performClick();
        assertNull(startedClass());
        assertEquals(View.GONE, semMencoes.findViewById(R.id.blocoMencoes).getVisibility());
    }

    @Test
    public void pendingVoteHidesTheResultsUntilEachIndicatorIsVotedThenTheSummaryReloads() throws Exception {
        // Politician 2 still has indicators this user has not voted on, so the results list is
        // hidden and the prompt to vote shows.
        ResumoPoliticoActivity resumo = resumo(3550308, 2, null);
        assertEquals(View.VISIBLE, resumo.findViewById(R.id.aNotaE).getVisibility());
        assertEquals(View.GONE, resumo.findViewById(R.id.indicadores).getVisibility());

        resumo.findViewById(R.id.voteParaVer).performClick();
        // Two tabs, one for each pending indicator.
        Intent toVote = shadowOf(resumo).getNextStartedActivityForResult().intent;
        VotoIndicadoresActivity voto = voto(toVote, 2);
        TabLayout tabs = voto.findViewById(R.id.tablayout);
        assertEquals("PRESENÇA", text(voto, R.id.nomeIndicador));
        // Rating a tab saves the vote and moves on to the next tab. Rating the last one finishes
        // the screen with RESULT_OK, and the backend stores 4 and 5.
        rate(voto, 4);
        TestSupport.waitUntil(() -> tabs.getSelectedTabPosition() == 1);
        assertEquals("DIÁLOGO", text(voto, R.id.nomeIndicador));
        rate(voto, 5);
        TestSupport.waitUntil(voto::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(voto).getResultCode());
        List<Indicator> votados = TestSupport.retrofit().create(PoliticianApi.class).getIndicators(2).execute().body();
        assertEquals(List.of(4, 5), List.of(votados.get(0).getNotaUsuario(), votados.get(1).getNotaUsuario()));

        // The OK result makes the summary reload. It then lists 3 rows: the average row plus the
        // two indicators.
        shadowOf(resumo).receiveResult(toVote, Activity.RESULT_OK, null);
        TestSupport.waitUntil(() -> resumo.findViewById(R.id.indicadores).isShown());
        TestSupport.settle(100);
        assertEquals(View.GONE, resumo.findViewById(R.id.voteParaVer).getVisibility());
        assertEquals(3, ((RecyclerView) resumo.findViewById(R.id.indicadores)).getChildCount());
    }

    @Test
    public void onlyPendingIndicatorsElseAllGetATabAndAFailedVoteIsSentAgainOnRetry() throws Exception {
        // Diego has voted on two of Helena Prado's three indicators.
        TestSupport.signIn("token-diego");
        // Only one indicator is pending for this user, so the vote screen has one tab.
        VotoIndicadoresActivity voto = voto(new Intent(app, VotoIndicadoresActivity.class).putExtra("idPolitico", 1), 1);
        assertEquals("TRANSPARÊNCIA", text(voto, R.id.nomeIndicador));
        backend.pause();
        // The failed save shows the error snackbar and keeps the screen open. Its action resends
        // the same 2-star vote, which is stored on the third indicator.
        rate(voto, 2);
        TestSupport.waitUntil(() -> voto.findViewById(R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.erro_salvar_voto), text(voto, R.id.snackbar_text));
        assertFalse(voto.isFinishing());
        backend.resume();
        voto.findViewById(R.id.snackbar_action).performClick();
        TestSupport.waitUntil(voto::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(voto).getResultCode());
        PoliticianApi api = TestSupport.retrofit().create(PoliticianApi.class);
        assertEquals(Integer.valueOf(2), api.getIndicators(1).execute().body().get(2).getNotaUsuario());

        // Now none is pending: every indicator gets a tab again.
        voto(new Intent(app, VotoIndicadoresActivity.class).putExtra("idPolitico", 1), 3);
    }

    @Test
    public void mentionsAndReportsFeedsArePagedNewestFirstUnderThePoliticianName() throws Exception {
        PostApi posts = TestSupport.retrofit().create(PostApi.class);
        // Creates 20 posts that mention politician 3, with texts "Menção 1" to "Menção 20".
        for (int i = 1; i <= 20; i++) {
            posts.createPost(new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("texto", "Menção " + i).addFormDataPart("idsPoliticos", "3").build()).execute();
        }
        MencoesPoliticoActivity mencoes = Robolectric.buildActivity(MencoesPoliticoActivity.class,
                new Intent(app, MencoesPoliticoActivity.class).putExtra("idPolitico", 3)
                        .putExtra("nomePolitico", "Marina Lima")).setup().get();
        assertEquals("Menções", mencoes.getSupportActionBar().getTitle());
        assertEquals("Marina Lima", mencoes.getSupportActionBar().getSubtitle());
        RecyclerView feed = mencoes.findViewById(R.id.feed);
        PagedAdapter<FeedItem, ?> adapter = (PagedAdapter<FeedItem, ?>) feed.getAdapter();
        // The first page holds at least 20 items, newest first, so "Menção 20" is on top.
        // Scrolling to position 19 loads the next page, which adds the one older mention, post 10,
        // for 21 in all.
        TestSupport.waitUntil(() -> adapter.getItems().size() >= 20);
        assertEquals("Menção 20", ((Post) adapter.getItem(0)).getTexto());
        feed.scrollToPosition(19);
        TestSupport.waitUntil(() -> adapter.getItems().size() == 21);
        assertEquals(10, ((Post) adapter.getItem(20)).getIdPost());

        DenunciasPoliticoActivity denuncias = Robolectric.buildActivity(DenunciasPoliticoActivity.class,
                new Intent(app, DenunciasPoliticoActivity.class).putExtra("idPolitico", 1)
                        .putExtra("nomePolitico", "Helena Prado")).setup().get();
        assertEquals("Denúncias", denuncias.getSupportActionBar().getTitle());
        PagedAdapter<FeedItem, ?> reports = (PagedAdapter<FeedItem, ?>)
                ((RecyclerView) denuncias.findViewById(R.id.feed)).getAdapter();
        // Politician 1 has two reports, listed newest first: post 7, then post 5.
        TestSupport.waitUntil(() -> reports.getItems().size() == 2);
        assertEquals(7, ((Post) reports.getItem(0)).getIdPost());
        assertEquals(5, ((Post) reports.getItem(1)).getIdPost());
    }

}
