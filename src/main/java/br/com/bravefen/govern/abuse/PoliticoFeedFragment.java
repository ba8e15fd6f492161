/*
 * Shows a paged feed for one politician, either mentions or reports, chosen by an integer type
 * passed in the fragment arguments. Factory.newInstance writes the type and politician id into the
 * argument bundle, and onCreate reads them back and builds the PoliticianApi service from the
 * inherited httpClient. The inner PoliticoFeedLoader, supplied through createLoader, fetches each
 * page from the matching endpoint. It also drives the inherited refresh spinner and a retry
 * snackbar that it keeps in the shared retrySnackbar field.
 */
package br.com.bravefen.govern.abuse;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.adapter.base.PagedAdapter;
import br.com.bravefen.govern.adapter.base.PagedLoader;
import br.com.bravefen.govern.network.NetworkProvider;
import br.com.bravefen.govern.politico.FeedItem;
import br.com.bravefen.govern.service.PoliticianApi;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import retrofit2.Call;
import retrofit2.Retrofit;

import java.util.List;

public final class PoliticoFeedFragment extends BaseFeedFragment {

    public static final Factory Companion;
    private static int POST_TYPE;
    private static int COMMENT_TYPE;
    private static String TIPO_KEY;
    private static String ID_POLITICO_KEY;

    private PoliticianApi politicoService;

    private int tipo;
    private int politicoId;

    @Override
    public boolean hasFab() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created through Factory.newInstance so both keys are present; a
        // missing int reads as 0, which matches neither feed type, so fetchPage would then throw.
        this.politicoId = getArguments().getInt(Companion.idPoliticoKey());
        this.tipo = getArguments().getInt(Companion.tipoKey());

        Retrofit retrofit = NetworkProvider.instance.createRetrofit(getContext(), httpClient);
        this.politicoService = retrofit.create(PoliticianApi.class);
    }

    static {
        // Tipos de post exibidos no feed
        POST_TYPE = 1;
        COMMENT_TYPE = 2;
        // Chaves para acessar os argumentos do fragmento a partir do bundle
        TIPO_KEY = "tipoPost";
        ID_POLITICO_KEY = "idPolitico";
        // Companion is assigned last, after the values its accessors return have been set.
        Companion = new Factory();
    }

    @Override
    protected PagedLoader<FeedItem> createLoader() {
        return new PoliticoFeedLoader();
    }

    public PoliticoFeedFragment() {
    }

    /**
     * The key accessors are private, so only newInstance writes these bundle keys and only the
     * enclosing fragment reads them back.
     */
    public static final class Factory {
        private Factory() {
        }

        public final int postTypeValue() {
            return POST_TYPE;
        }

        public final int commentTypeValue() {
            return COMMENT_TYPE;
        }

        private final String tipoKey() {
            return TIPO_KEY;
        }

        private final String idPoliticoKey() {
            return ID_POLITICO_KEY;
        }

        public final PoliticoFeedFragment newInstance(int tipo, int idPolitico) {
            PoliticoFeedFragment fragment = new PoliticoFeedFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(tipoKey(), tipo);
            arguments.putInt(idPoliticoKey(), idPolitico);
            fragment.setArguments(arguments);
            return fragment;
        }
    }

    /**
     * Reads the outer fragment's type, id, service and views on each call, so it must only be used
     * while that fragment instance is alive.
     */
    final class PoliticoFeedLoader extends PagedLoader<FeedItem> {
        public PoliticoFeedLoader() {
        }

        @Override
        public PagedAdapter<FeedItem, ?> getAdapter() {
            return PoliticoFeedFragment.this.feedAdapter;
        }

        @Override
        public void post(Function0<Unit> retryCallback) {
            View view = PoliticoFeedFragment.this.getView();
            if (view != null) {
                // The snackbar is kept in the shared field so onPageLoaded can dismiss it once a
                // later page arrives. No snackbar is shown if the view is already gone.
                PoliticoFeedFragment.this.retrySnackbar = Snackbar.make(
                        view, PoliticoFeedFragment.this.getString(R.string.erro_mural), Snackbar.LENGTH_INDEFINITE);
                PoliticoFeedFragment.this.retrySnackbar.setAction(
                        R.string.tentar_novamente, new RetryClickListener(retryCallback));
                PoliticoFeedFragment.this.retrySnackbar.show();
            }
        }

        @Override
        public void onRefresh() {
            SwipeRefreshLayout refresh = PoliticoFeedFragment.this.refreshLayout;
            if (refresh != null) {
                // The refresh layout may be null, so it is checked before the spinner is started.
                refresh.setRefreshing(true);
            }
        }

        @Override
        public void onPageLoaded() {
            // A successful page clears any earlier error prompt and stops the refresh spinner.
            Snackbar snackbar = PoliticoFeedFragment.this.retrySnackbar;
            if (snackbar != null) {
                snackbar.dismiss();
            }

            SwipeRefreshLayout refresh = PoliticoFeedFragment.this.refreshLayout;
            if (refresh != null) {
                refresh.setRefreshing(false);
            }
        }

        @Override
        public void onEmpty() {
            super.onEmpty();
        }

        @Override
        public Call<List<FeedItem>> fetchPage(Long pageId) {
            int tipo = PoliticoFeedFragment.this.tipo;
            Call call;
            // Type 1 loads mentions, type 2 loads reports, and any other value, for example 3,
            // throws IllegalArgumentException naming the bad type.
            if (tipo == PoliticoFeedFragment.Companion.postTypeValue()) {
                call = PoliticianApi.DefaultImpls.getMentions$default(PoliticoFeedFragment.this.politicoService, PoliticoFeedFragment.this.politicoId, pageId, 0, 4, null);
            } else {
                if (tipo != PoliticoFeedFragment.Companion.commentTypeValue()) {
                    throw new IllegalArgumentException("Tipo post desconhecido: " + PoliticoFeedFragment.this.tipo);
                }

                call = PoliticianApi.DefaultImpls.getReports$default(PoliticoFeedFragment.this.politicoService, PoliticoFeedFragment.this.politicoId, pageId, 0, 4, null);
            }

            return call;
        }

        final class RetryClickListener implements View.OnClickListener {
            private final Function0 retryCallback;

            public final void onClick(View v) {
                this.retryCallback.invoke();
            }

            RetryClickListener(Function0 retryCallback) {
                this.retryCallback = retryCallback;
            }
        }
    }
}
