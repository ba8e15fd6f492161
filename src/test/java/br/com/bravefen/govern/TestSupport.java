/*
 * Helpers shared by the tests and the app launcher. One starts GovernBackend on the port named in
 * the app's urlApi string. One signs in through the app's own LoginApi and saves the session where
 * the app reads it. Another builds a Retrofit from the app's NetworkProvider, so checks go through
 * the same client and token. settle and waitUntil advance Robolectric's main looper while also
 * sleeping in real time, so both delayed posts and work posted from other threads get to run. find
 * and findText search a view tree, and saveScreenshot renders a window to a PNG file.
 */
package br.com.bravefen.govern;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import br.com.bravefen.govern.model.AuthorizationData;
import br.com.bravefen.govern.model.Sessao;
import br.com.bravefen.govern.network.NetworkProvider;
import br.com.bravefen.govern.network.Session;
import br.com.bravefen.govern.service.LoginApi;
import br.com.bravefen.govern.service.UserApi;
import retrofit2.Retrofit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.GovernBackend;

/** Helpers shared by the tests and the start: the backend replacement, the main looper, screenshots. */
public final class TestSupport {

    private TestSupport() {}

    /** Starts the backend replacement, with fresh data, on the port the app's urlApi names. */
    public static GovernBackend startBackend() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the port of urlApi is passed on; the host part is not used.
        return GovernBackend.start(URI.create(context.getString(R.string.urlApi)).getPort());
    }

    /**
     * Signs in as the account a login token names (seed users: token-ana, token-bruno, token-carla,
     * token-diego) and saves the session as LoginActivity does: token, user and, when set, the user's
     * city. The intro counts as seen, so tests start on the screen they drive.
     */
    public static Sessao signIn(String loginToken) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Sessao sessao = retrofit().create(LoginApi.class)
                .loginWithGoogle(new AuthorizationData(loginToken)).execute().body();
        // The token is saved first, so the Retrofit built below for getLocation carries it.
        Session.saveToken(context, sessao.getAuthToken());
        Session.saveUser(context, sessao.getUsuario());
        // The city is fetched only when the user has one; users without a city keep getUserCity
        // null.
        if (sessao.getUsuario().getIdCidade() != null) {
            Session.saveUserCity(context, retrofit().create(UserApi.class).getLocation().execute().body());
        }
        Session.markIntroViewed(context);
        return sessao;
    }

    /** A Retrofit as the app builds it, carrying the saved session's token. */
    public static Retrofit retrofit() {
        Context context = RuntimeEnvironment.getApplication();
        // A new client and Retrofit are built on every call, so each one carries the token saved
        // at that moment.
        return NetworkProvider.instance.createRetrofit(context, NetworkProvider.instance.createHttpClient(context));
    }

    /** Runs the main looper (and its clock) for about the given time, so responses and delays land. */
    public static void settle(long millis) throws InterruptedException {
        // Runs in steps of 50 ms of looper time: settle(600) takes twelve steps and about 300 ms
        // of real sleep, settle(130) rounds up to three steps, and 0 runs nothing.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 25 ms of sleep make the ten seconds; the looper clock also moves 25 ms
        // each round, so delayed posts up to 10 s fire as well.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        // Checked once more after the loop, so a condition that becomes true on the last round
        // still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met in time");
    }

    /** The first view in the tree under root that matches, or null. */
    public static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        // Depth-first, parent before children, so the first match in tree order wins; a view that
        // is not a ViewGroup ends the descent.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** The view under root showing exactly this text (e.g. a snackbar's message or action), or null. */
    public static View findText(View root, String text) {
        // Matches the whole text exactly; a partial or differently cased text is not found.
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** Draws the activity's window into a PNG. */
    public static File saveScreenshot(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Uses the laid-out size; a window not yet laid out has zero size, and createBitmap then
        // throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality value of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
