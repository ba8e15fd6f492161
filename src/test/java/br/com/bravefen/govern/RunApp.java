/*
 * Runs AppLauncher as a standalone program, prints each failure trace, and exits with 0 on success
 * or 1 on any failure.
 */
package br.com.bravefen.govern;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: a plain main that runs {@link AppLauncher} (a Robolectric JUnit class) through JUnitCore. */
public class RunApp {
    public static void main(String[] args) {
        // A non-empty first argument is handed to the run as the screenshots system property.
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("screenshots", args[0]);
        // Turns preinstrumented jars off only when the caller has not already set the property.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "app ran" : "app failed");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
