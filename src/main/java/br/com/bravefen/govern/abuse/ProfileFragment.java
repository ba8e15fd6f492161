/*
 * Shows one user's profile as a feed: a header item holding the user, followed by that user's
 * posts loaded page by page. onCreate reads the user id from the arguments and builds the
 * services, pager and adapter. onCreateView wires the list and calls loadProfile only when the
 * adapter is still empty. loadProfile puts the fetched profile at position 0 and only then asks
 * the pager for the first page, so posts land below the header. Follow, edit and post results come
 * back through callbacks and onActivityResult, which patch adapter items in place; profile, follow
 * and feed failures show a snackbar with a retry action.
 */
package br.com.bravefen.govern.abuse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import br.com.bravefen.govern.GovernApplication;
import br.com.bravefen.govern.R;
import br.com.bravefen.govern.actions.PostActions;
import br.com.bravefen.govern.actions.ProfileViewHolder;
import br.com.bravefen.govern.actions.UserActionListener;
import br.com.bravefen.govern.activity.EditarPerfilActivity;
import br.com.bravefen.govern.activity.ImageActivity;
import br.com.bravefen.govern.activity.SeguidoresActivity;
import br.com.bravefen.govern.activity.SeguidosActivity;
import br.com.bravefen.govern.adapter.FeedAdapter;
import br.com.bravefen.govern.adapter.base.PagedAdapter;
import br.com.bravefen.govern.adapter.base.PagedLoader;
import br.com.bravefen.govern.model.Usuario;
import br.com.bravefen.govern.network.NetworkProvider;
import br.com.bravefen.govern.network.Session;
import br.com.bravefen.govern.politico.FeedItem;
import br.com.bravefen.govern.politico.Post;
import br.com.bravefen.govern.politico.ProfileFeedItem;
import br.com.bravefen.govern.politico.User;
import br.com.bravefen.govern.service.FeedApi;
import br.com.bravefen.govern.service.LikeApi;
import br.com.bravefen.govern.service.LikeController;
import br.com.bravefen.govern.service.PostApi;
import br.com.bravefen.govern.service.ProfileApi;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.util.Collections;
import java.util.List;

public class ProfileFragment extends Fragment implements ComentariosFragment.ComentariosListener {
    /**
     * Kept as a field so onDestroy can cancel every queued and running call made through it.
     */
    private OkHttpClient httpClient;
    private ProfileApi profileService;
    private FeedApi feedService;
    /**
     * Read from the "idUsuario" argument in onCreate; used both for the profile request and for
     * each feed page.
     */
    private int userId;
    /**
     * Set from the loaded or edited profile; the scroll listener shows it as the toolbar title
     * once the list leaves the top. It is null until the profile arrives.
     */
    private String userName;
    private FeedAdapter feedAdapter;
    /**
     * Both colours are resolved once in onCreate; the scroll listener switches the toolbar between
     * them.
     */
    private int toolbarColor;
    private int transparentColor;
    /**
     * Created before the adapter and given to it; it reads the adapter back through getAdapter.
     */
    private PagedLoader<FeedItem> feedPager;
    private Toolbar toolbar;
    private ImageView logoView;
    /**
     * Made visible only while the profile request is pending.
     */
    private FrameLayout progressContainer;

    /**
     * Sends unfollow when getEstaSeguindo is true and follow otherwise, so the request depends on
     * the flag of the object passed in. The Usuario returned by the server is then given to the
     * holder, so the header shows the server's answer rather than a local toggle.
     */
    private void followUser(Usuario user, ProfileViewHolder holder) {
        ProfileApi service = this.profileService;
        int targetId = user.getIdUsuario();
        Call<Usuario> request = user.getEstaSeguindo() ? service.unfollow(targetId) : service.follow(targetId);
        request.enqueue(new Callback<Usuario>() {
            @Override
            public void onResponse(Call<Usuario> call, Response<Usuario> response) {
                // A non-2xx reply takes the same path as a network error; the null Throwable just
                // skips the stack trace.
                if (!response.isSuccessful()) {
                    onFailure(call, null);
                } else {
                    Usuario loaded = response.body();
                    holder.updateProfile(loaded);
                    holder.showProfile(loaded);
                }
            }

            @Override
            public void onFailure(Call<Usuario> call, Throwable t) {
                if (t != null) {
                    t.printStackTrace();
                }

                // A cancelled call, such as one cancelled in onDestroy, shows nothing. The view
                // check covers a reply that arrives after the view is gone.
                if (!call.isCanceled()) {
                    View view = ProfileFragment.this.getView();
                    if (view != null) {
                        Snackbar snackbar = Snackbar.make(view,
                                ProfileFragment.this.getString(R.string.erro_seguir), Snackbar.LENGTH_INDEFINITE);
                        // Retry reuses the same user object, so it picks follow or unfollow from
                        // the same unchanged flag.
                        snackbar.setAction(R.string.tentar_novamente, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ProfileFragment.this.followUser(user, holder);
                            }
                        });
                        snackbar.show();
                    }
                }

            }
        });
    }

    /**
     * Fetches the header user and shows both the full-screen progress and the adapter's loader
     * while the request is pending. It runs from onCreateView and again from the retry action.
     */
    private void loadProfile() {
        this.progressContainer.setVisibility(View.VISIBLE);
        this.feedAdapter.setShowLoader(true);
        this.profileService.getProfile(this.userId).enqueue(new Callback<Usuario>() {
            @Override
            public void onResponse(Call<Usuario> call, Response<Usuario> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, null);
                } else {
                    Usuario loaded = response.body();
                    // Set before any scrolling can collapse the toolbar, so the collapsed style
                    // has a title.
                    ProfileFragment.this.userName = loaded.getNomeUsuario();
                    ProfileFeedItem profile = new ProfileFeedItem(loaded);
                    // Prepending puts the header at position 0, where getProfileUser and the
                    // edit-profile result look for it.
                    ProfileFragment.this.feedAdapter.prependItems(Collections.singletonList(profile));
                    ProfileFragment.this.progressContainer.setVisibility(View.GONE);
                    ProfileFragment.this.feedAdapter.setShowLoader(false);
                    // Posts are requested only after the header is in place; null goes through
                    // fetchPage as the next key for this first request.
                    ProfileFragment.this.feedPager.loadNextPage(null);
                }
            }

            @Override
            public void onFailure(Call<Usuario> call, Throwable t) {
                if (t != null) {
                    t.printStackTrace();
                }

                if (!call.isCanceled()) {
                    View view = ProfileFragment.this.getView();
                    if (view != null) {
                        Snackbar snackbar = Snackbar.make(view,
                                ProfileFragment.this.getString(R.string.erro_carregar_perfil), Snackbar.LENGTH_INDEFINITE);
                        // Retry runs the whole load again, showing the progress again.
                        snackbar.setAction(R.string.tentar_novamente, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ProfileFragment.this.loadProfile();
                            }
                        });
                        snackbar.show();
                    }
                }

            }
        });
    }

    /**
     * A null url does nothing; otherwise ImageActivity receives it under the "urlImagem" extra.
     */
    private void openImage(final String imageUrl) {
        if (imageUrl != null) {
            Intent intent = new Intent(ProfileFragment.this.getContext(), ImageActivity.class);
            intent.putExtra("urlImagem", imageUrl);
            ProfileFragment.this.startActivity(intent);
        }

    }

    /**
     * Reached from onFollowClicked when the profile belongs to the signed-in user; the edited user
     * comes back to onActivityResult.
     */
    private void openEditProfile() {
        Intent intent = new Intent(this.getContext(), EditarPerfilActivity.class);
        intent.putExtra(EditarPerfilActivity.Companion.getIdKey(), this.userId);
        // Request code 1 marks the edit-profile result handled in onActivityResult.
        this.startActivityForResult(intent, 1);
    }

    /**
     * The id travels in the arguments bundle, which is kept when the fragment is re-created;
     * onCreate reads it back under the same "idUsuario" key.
     */
    public static ProfileFragment newInstance(int idUsuario) {
        Bundle args = new Bundle();
        args.putInt("idUsuario", idUsuario);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_perfil_usuario, container, false);
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity)this.getActivity();
        this.toolbar = (Toolbar)ret.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.logoView = (ImageView)this.toolbar.findViewById(R.id.logoGovern);
        RecyclerView feed = (RecyclerView)ret.findViewById(R.id.feed);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // With change animations off, the notifyItemChanged calls in this class redraw rows in
        // place without a cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);
        feed.setHasFixedSize(true);
        feed.setLayoutManager(new LinearLayoutManager(this.getContext()));
        feed.setItemAnimator(itemAnimator);
        feed.setAdapter(this.feedAdapter);
        feed.addOnScrollListener(new ProfileFragment.ProfileScrollListener());
        this.progressContainer = (FrameLayout)ret.findViewById(R.id.progresso);
        // A view made again for the same fragment keeps the adapter and its loaded header.
        if (this.feedAdapter.getItems().isEmpty()) {
            this.loadProfile();
        }
        return ret;
    }

    /**
     * Returns the header's user. Returns null before the profile has loaded, or when position 0
     * holds some other item.
     */
    public Usuario getProfileUser() {
        List<FeedItem> items = this.feedAdapter.getItems();
        Usuario profileUser;
        if (items.isEmpty()) {
            profileUser = null;
        } else {
            FeedItem first = items.get(0);
            profileUser = !(first instanceof ProfileFeedItem)?null:((ProfileFeedItem)first).getPerfilUsuario();
        }

        return profileUser;
    }

    @Override
    public void onComentariosChanged(int comentarios, int adapterPosition) {
        Post post = this.feedAdapter.getPost(adapterPosition);
        post.setComentarios(comentarios);
        this.feedAdapter.notifyItemChanged(adapterPosition);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the result of PostActivity opened by PostActions.openPost, which sends the
        // "post" and "adapterPosition" extras that are read back here.
        if (requestCode == PostActions.Companion.getRequestCode()) {
            // A missing adapterPosition extra reads as -1, in which case nothing is replaced.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Post post = (Post)data.getSerializableExtra("post");
                int adapterPosition = data.getIntExtra("adapterPosition", -1);
                if (adapterPosition != -1) {
                    this.feedAdapter.setItem(adapterPosition, post);
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The edited user replaces the header, and userName is refreshed so the collapsed
                // toolbar shows the new name.
                Usuario edited = (Usuario)data.getSerializableExtra(EditarPerfilActivity.Companion.getPerfilKey());
                this.userName = edited.getNomeUsuario();
                ProfileFeedItem profile = new ProfileFeedItem(edited);
                // Writes straight into the adapter's list, so position 0 must already hold the
                // loaded header; notifyItemChanged then redraws it.
                this.feedAdapter.getItems().set(0, profile);
                this.feedAdapter.notifyItemChanged(0);
            }
        } else {
            // Request codes other than these two are passed to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything built here lasts longer than the view: the adapter and its items survive each
        // onCreateView, which is why onCreateView can skip a reload.
        super.onCreate(savedInstanceState);
        this.userId = this.getArguments().getInt("idUsuario");
        // All four services come from one Retrofit built on this client, so cancelling its
        // dispatcher in onDestroy stops every call they have made.
        this.httpClient = NetworkProvider.instance.createHttpClient(this.getContext());
        Retrofit retrofit = NetworkProvider.instance.createRetrofit(this.getContext(), this.httpClient);
        this.profileService = retrofit.create(ProfileApi.class);
        this.feedService = retrofit.create(FeedApi.class);
        LikeApi likeService = retrofit.create(LikeApi.class);
        PostApi postService = retrofit.create(PostApi.class);
        LikeController salvadorCurtida = new LikeController(this.getContext(), likeService);
        // PostActions gets this fragment and no activity, so the screens and dialogs it opens
        // start from the fragment and their results return here.
        PostActions postActions = new PostActions(salvadorCurtida, postService, this, null);
        ProfileActionListener actionListener = new ProfileActionListener();
        // The pager is built before the adapter because the adapter's constructor takes it.
        this.feedPager = new ProfileFragment.ProfileFeedPager();
        this.feedAdapter = new FeedAdapter(this.feedPager, postActions, actionListener);
        this.toolbarColor = ContextCompat.getColor(this.getContext(), R.color.colorPrimary);
        this.transparentColor = ContextCompat.getColor(this.getContext(), android.R.color.transparent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.httpClient != null) {
            // Cancelled calls still reach onFailure, but with isCanceled true, which keeps their
            // snackbars from showing.
            this.httpClient.dispatcher().cancelAll();
        }

        // The destroyed fragment is handed to the application's ref watcher.
        GovernApplication.getRefWatcher(this.getContext()).watch(this);
    }

    /**
     * Feeds the paging loader with this user's posts. Each page is fetched by user id and the next
     * key, and results go into the shared feedAdapter.
     */
    private final class ProfileFeedPager extends PagedLoader<FeedItem> {

        @Override
        public PagedAdapter<FeedItem, ?> getAdapter() {
            return ProfileFragment.this.feedAdapter;
        }

        @Override
        public Call<List<FeedItem>> fetchPage(Long next) {
            return ProfileFragment.this.feedService.getUserFeed(ProfileFragment.this.userId, next);
        }

        /**
         * Shows the feed error snackbar, whose action runs the loader's retry callback. Nothing is
         * shown if the view is already gone.
         */
        @Override
        public void post(Function0<Unit> retryCallback) {
            View view = ProfileFragment.this.getView();
            if (view != null) {
                Snackbar snackbar = Snackbar.make(view, ProfileFragment.this.getString(R.string.erro_mural), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.tentar_novamente, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryCallback.invoke();
                    }
                });
                snackbar.show();
            }

        }
    }

    /**
     * Handles taps on the profile header row.
     */
    private final class ProfileActionListener implements UserActionListener {
        @Override
        public void openFollowers(Usuario user) {
            // A count of zero opens nothing; otherwise the list screen gets the user's id and
            // name.
            if (user.getSeguidores() != 0) {
                Intent intent = new Intent(ProfileFragment.this.getContext(), SeguidoresActivity.class);
                intent.putExtra("idUsuario", user.getIdUsuario());
                intent.putExtra("nomeUsuario", user.getNomeUsuario());
                ProfileFragment.this.startActivity(intent);
            }

        }

        @Override
        public void onFollowClicked(Usuario user, ProfileViewHolder holder) {
            // A signed-in user is required here. On one's own profile the button opens editing
            // instead of follow or unfollow.
            User atual = Session.getUser(ProfileFragment.this.getContext());
            if (atual == null) {
                throw new IllegalStateException("Usuario atual não pode ser null");
            } else if (atual.getIdUsuario() == user.getIdUsuario()) {
                ProfileFragment.this.openEditProfile();
            } else {
                ProfileFragment.this.followUser(user, holder);
            }
        }

        @Override
        public void openImage(String imageUrl) {
            ProfileFragment.this.openImage(imageUrl);
        }

        @Override
        public void openFollowing(Usuario user) {
            // As with followers, a count of zero opens nothing.
            if (user.getSeguidos() != 0) {
                Intent intent = new Intent(ProfileFragment.this.getContext(), SeguidosActivity.class);
                intent.putExtra("idUsuario", user.getIdUsuario());
                intent.putExtra("nomeUsuario", user.getNomeUsuario());
                ProfileFragment.this.startActivity(intent);
            }

        }
    }

    /**
     * Switches the toolbar between a transparent style with the logo at the very top and a solid
     * style with a title once scrolled. The views change only when the state flips.
     */
    private final class ProfileScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Starts true, so the first scroll away from the top applies the solid style.
         */
        private boolean topStyleShown = true;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int offY = recyclerView.computeVerticalScrollOffset();
            // Any offset above zero counts as scrolled. For example, offset 1 sets the solid
            // colour, shows the user's name and hides the logo; back at 0 the title is cleared and
            // the logo returns.
            if (offY > 0) {
                if (this.topStyleShown) {
                    ProfileFragment.this.toolbar.setBackgroundColor(ProfileFragment.this.toolbarColor);
                    ProfileFragment.this.toolbar.setTitle(ProfileFragment.this.userName);
                    ProfileFragment.this.logoView.setVisibility(View.GONE);
                    this.topStyleShown = false;
                }
            } else if (!this.topStyleShown) {
                ProfileFragment.this.toolbar.setBackgroundColor(ProfileFragment.this.transparentColor);
                ProfileFragment.this.toolbar.setTitle(null);
                ProfileFragment.this.logoView.setVisibility(View.VISIBLE);
                this.topStyleShown = true;
            }

        }
    }
}
