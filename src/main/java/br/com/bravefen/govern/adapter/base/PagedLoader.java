/*
 * Loads pages into a PagedAdapter. fetchPage builds the call for the page after a timestamp, and
 * null means the first page. Loading is blocked while the adapter's footer is shown or while the
 * loading flag is set; an empty page sets that flag, which stops further pages until refresh. A
 * refresh clears the list only when its response succeeds. Failures that are not cancellations are
 * logged and retried through the subclass's post.
 */
package br.com.bravefen.govern.adapter.base;

import br.com.bravefen.govern.network.CallExtensionsKt;
import br.com.bravefen.govern.network.Result;

import kotlin.collections.CollectionsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import retrofit2.Call;

import java.util.List;

public abstract class PagedLoader<T extends PagedItem> {

    private boolean loading = false;

    public abstract Call<List<T>> fetchPage(Long timestamp);

    public abstract PagedAdapter<T, ?> getAdapter();

    public abstract void post(Function0<Unit> action);

    public final void refresh() {
        // Clearing the flag lets a refresh run after the end was reached; it is still skipped
        // while the footer shows that a request is in flight.
        loading = false;
        loadPage(null, true);
    }

    public final boolean isLoading() {
        return loading;
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    public final void loadNextPage(Long timestamp) {
        loadPage(timestamp, false);
    }

    private void loadPage(final Long timestamp, final boolean refresh) {
        if (isNotLoading()) {
            enqueueCall(timestamp, refresh);
        }
    }

    private boolean isNotLoading() {
        return !getAdapter().isShowLoader() && !loading;
    }

    private void enqueueCall(final Long timestamp, final boolean refresh) {
        // The footer is shown before the call is made, so it also acts as the busy marker that
        // isNotLoading checks.
        getAdapter().setShowLoader(true);

        if (refresh) {
            onRefresh();
        }

        CallExtensionsKt.enqueueWithResult(fetchPage(timestamp), new Function1<Result<? extends List<T>>, Unit>() {
            @Override
            public Unit invoke(Result<? extends List<T>> response) {
                if (response instanceof Result.Success) {
                    onSuccess((Result.Success<? extends List<T>>) response);
                } else if (response instanceof Result.Failure) {
                    onFailure((Result.Failure<?>) response);
                }
                return Unit.INSTANCE;
            }

            private void onSuccess(Result.Success<? extends List<T>> success) {
                getAdapter().setShowLoader(false);

                if (refresh) {
                    getAdapter().clearItems();
                }

                // Null entries are dropped and the list is copied before it is appended.
                List<T> newItems = CollectionsKt.filterNotNull(success.getBody());

                newItems = CollectionsKt.toMutableList(newItems);

                // An empty page means there is nothing more to load
                if (newItems.isEmpty()) {
                    loading = true;
                    onEmpty();
                }

                getAdapter().appendItems(newItems);

                onPageLoaded();
            }

            private void onFailure(Result.Failure<?> failure) {
                // A cancelled call only hides the footer: no retry and no onPageLoaded.
                if (failure.getCall().isCanceled()) {
                    getAdapter().setShowLoader(false);
                } else {
                    handleFailure(failure, timestamp, refresh);
                }
            }
        });
    }

    private void handleFailure(Result.Failure<?> failure, final Long timestamp, final boolean refresh) {
        failure.logError();

        getAdapter().setShowLoader(false);
        // onPageLoaded runs on failure as well, so UI that waits for it is released.
        onPageLoaded();

        // Retries the same page
        post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                // loadPage checks the busy state again, so the retry is skipped if another load
                // has started in the meantime.
                loadPage(timestamp, refresh);
                return Unit.INSTANCE;
            }
        });
    }

    public void onEmpty() {}

    public void onRefresh() {}

    public void onPageLoaded() {}
}
