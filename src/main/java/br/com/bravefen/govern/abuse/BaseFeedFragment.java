/*
 * Shows a paged feed of cards in a staggered grid and keeps the loaded items across recreation,
 * using a loader that each subclass builds. onCreate builds the HTTP client, the Retrofit
 * services, the loader and the PostActions presenter. onCreateView then hands the loader and
 * presenter to a FeedAdapter, so onCreate must run first. A first start and a pull to refresh both
 * call the loader's refresh, while a restored start puts the saved items back without a request.
 * Comment counts and post results from other screens are written back into the adapter by
 * position, and onDestroy cancels every call still running on the shared client.
 */
package br.com.bravefen.govern.abuse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.bravefen.govern.GovernApplication;
import br.com.bravefen.govern.R;
import br.com.bravefen.govern.adapter.FeedAdapter;
import br.com.bravefen.govern.adapter.base.PagedLoader;
import br.com.bravefen.govern.actions.PostActions;
import br.com.bravefen.govern.fragment.BaseFragment;
import br.com.bravefen.govern.network.NetworkProvider;
import br.com.bravefen.govern.network.SerializableExtras;
import br.com.bravefen.govern.politico.FeedItem;
import br.com.bravefen.govern.politico.Post;
import br.com.bravefen.govern.service.LikeApi;
import br.com.bravefen.govern.service.LikeController;
import br.com.bravefen.govern.service.PostApi;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import java.util.ArrayList;

/**
 * Base for paged feeds. Subclasses supply the loader through createLoader, which is called from
 * onCreate.
 */
public abstract class BaseFeedFragment extends BaseFragment implements ComentariosFragment.ComentariosListener {

    protected Snackbar retrySnackbar;
    protected RecyclerView feedRecyclerView;
    protected FeedAdapter feedAdapter;
    protected SwipeRefreshLayout refreshLayout;
    protected OkHttpClient httpClient;
    /**
     * Built in onCreate after the loader. The adapter receives it in onCreateView.
     */
    private PostActions feedPresenter;
    protected PagedLoader<FeedItem> feedLoader;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cria o layout do fragmento como uma lista de cards baseados em staggered grid
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        feedRecyclerView = view.findViewById(R.id.feed);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Width in dp picks the column count. For example, 1080 px at density 3.0 is 360 dp,
        // giving 1 column. 1600 px at 2.0 is 800 dp, giving 2 columns. 1024 dp or more gives 3.
        float screenWidth = displayMetrics.widthPixels / displayMetrics.density;
        int columns = screenWidth < 720 ? 1 : screenWidth < 1024 ? 2 : 3;
        // feedLoader and feedPresenter are set in onCreate, which runs before onCreateView, so
        // they are non-null here.
        feedAdapter = new FeedAdapter(feedLoader, feedPresenter, null);

        // Mantém os cards sem animações
        DefaultItemAnimator animator = new DefaultItemAnimator();
        // With change animations off, notifyItemChanged, as used by onComentariosChanged, redraws
        // a card in place instead of cross-fading between an old and a new holder.
        animator.setSupportsChangeAnimations(false);

        // Declares that adapter changes never alter the RecyclerView's own size, so inserts and
        // removals skip a full layout pass.
        feedRecyclerView.setHasFixedSize(true);
        feedRecyclerView.setLayoutManager(
                new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL));
        feedRecyclerView.setItemAnimator(animator);
        feedRecyclerView.setAdapter(feedAdapter);

        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This is the same refresh a first start makes, so a pull reloads from the first
                // page.
                feedLoader.refresh();
            }
        });

        // Determina como carregar os itens do feed pela primeira vez
        if (savedInstanceState == null) {
            // Como o estado da instância está vazio,
            // esta é a primeira vez que o usuário inicia o Activity
            feedLoader.refresh();
        } else {
            // Como o estado da instância não está vazio,
            // o usuário não iniciou o activity pela primeira vez
            ArrayList<FeedItem> feed =
                    SerializableExtras.instance.getArrayListFromBundle(savedInstanceState, "items");

            // A null list leaves the adapter empty. The loading flag below is restored either way.
            if (feed != null) {
                feedAdapter.appendItems(feed);
            }

            // Restores the flag saved under "fimDoFeed" at save time, which holds isLoading().
            // Both sides must keep the same key and meaning.
            feedLoader.setLoading(savedInstanceState.getBoolean("fimDoFeed"));
        }

        return view;
    }

    @Override
    public void onComentariosChanged(int newCount, int adapterPosition) {
        // adapterPosition must point at a post item in the adapter.
        feedAdapter.getPost(adapterPosition).setComentarios(newCount);
        // Only this card is rebound, so the new count set on the Post shows at once.
        feedAdapter.notifyItemChanged(adapterPosition);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying the PostActions request code are handled here. Any other result
        // goes to the base fragment.
        if (requestCode == PostActions.Companion.getRequestCode()) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Post post = (Post) data.getSerializableExtra("post");
                // -1 means no position came back. The item is then left unchanged.
                int position = data.getIntExtra("adapterPosition", -1);

                // The cast passes a null post through, and it reaches setItem as is.
                if (position != -1) feedAdapter.setItem(position, post);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client must exist before Retrofit is built on it. It is also the client whose
        // dispatcher onDestroy clears.
        httpClient = NetworkProvider.instance.createHttpClient(getContext());
        // Constrói cada um dos serviços necessários usando o builder Retrofit
        Retrofit retrofit = NetworkProvider.instance.createRetrofit(getContext(), httpClient);
        LikeApi likeService = retrofit.create(LikeApi.class);
        PostApi postService = retrofit.create(PostApi.class);

        // O loader de cada tipo de feed evita duplicação da lógica de carregamento de página.
        // No caso dos feeds dos fragmentos filhos, o loader irá criar o link aos serviços
        // correspondentes
        feedLoader = createLoader();

        LikeController likeController = new LikeController(getContext(), likeService);
        feedPresenter = new PostActions(likeController, postService, this, null);
    }

    /**
     * Runs inside onCreate before a subclass's own onCreate body. The loader must not use subclass
     * fields at construction time.
     */
    abstract PagedLoader<FeedItem> createLoader();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Salva os dados do feed para poder continuar exatamente aonde o usuário estava quando
        // ele navegar para outros fragmentos e/ou virar a tela
        super.onSaveInstanceState(outState);

        // Copies the items into an ArrayList so a serializable snapshot is stored.
        outState.putSerializable("items", new ArrayList<>(feedAdapter.getItems()));
        // The flag is stored as a boxed Boolean through putSerializable, and getBoolean in
        // onCreateView reads the same entry back.
        outState.putSerializable("fimDoFeed", feedLoader.isLoading());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the queued and running calls made through the services built in onCreate, so no
        // response reaches the destroyed fragment's views.
        httpClient.dispatcher().cancelAll();
        // Registers the destroyed fragment with the application's ref watcher.
        GovernApplication.getRefWatcher(getContext()).watch(this);
    }
}
