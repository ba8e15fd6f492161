/*
 * Walks the app screen by screen under Robolectric to produce screenshots, without asserting
 * anything. A queue of intents, seeded with the launch intent, is drained in start order. Each
 * activity is built, given time for its requests, captured and printed, and the activities it
 * started join the end of the queue. The backend is stopped even if a screen throws.
 */
package br.com.bravefen.govern;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import backend.GovernBackend;

/**
 * Not a unit test (surefire's default includes skip it): starts the app under Robolectric, its host.
 * Starts the backend replacement on the port of the urlApi resource, launches the manifest's launcher
 * activity, lets the main looper run, then starts each activity the app asks for in turn, as Android
 * would, writing a PNG of each screen it reaches (-Dscreenshots=dir, default target/screenshots) and
 * printing its class name. Run it through {@link RunApp#main}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GovernBackend backend = TestSupport.startBackend();
        try {
            Deque<Intent> pending = new ArrayDeque<>();
            pending.add(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            File dir = new File(System.getProperty("screenshots", "target/screenshots"));
            // The cap of 12 screens ends the walk even when screens keep starting each other.
            for (int screen = 1; !pending.isEmpty() && screen <= 12; screen++) {
                Intent intent = pending.poll();
                // Only intents with a component are queued, so the component's class name always
                // names the activity to build.
                Class<? extends Activity> activityClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup takes the activity through create, start and resume, so it is on screen
                // before the capture.
                Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
                // Gives the screen time for its first requests to the backend to answer before the
                // capture.
                TestSupport.settle(2000);
                TestSupport.saveScreenshot(activity,
                        new File(dir, screen + "-" + activityClass.getSimpleName() + ".png"));
                System.out.println("screen " + screen + ": " + activityClass.getName());
                // Robolectric hands the started activities back newest first; queue them in start order.
                Deque<Intent> started = new ArrayDeque<>();
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                    // Intents with no component, such as implicit ones, cannot be built here and
                    // are dropped. Pushing reverses the newest-first order. For example, if A and
                    // then B were started, B comes out first and is pushed, then A is pushed in
                    // front of it, and addAll appends A and then B.
                    if (next.getComponent() != null) started.push(next);
                }
                pending.addAll(started);
            }
        } finally {
            backend.stop();
        }
    }
}
