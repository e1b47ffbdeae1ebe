/*
 * Launches the app under Robolectric the way a manual start would and writes each screen to stdout
 * as an indented tree of visible views, with ids and texts. The steps run in a fixed order: the
 * local server is started and set as the app's domain, the launcher activity is built, the main
 * looper is settled, and the screen is dumped. With the agree property set, the test clicks the
 * agreement button, polls for the activity the app starts next, builds and dumps that one too, and
 * prints the server's request log.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import appserver.AppServer;

/**
 * Starts the app as its host does: the app-server stand-in, then the manifest's launcher activity with the real
 * application class, and prints what each screen shows. Run it with
 *   mvn -B -q test -Dtest=StartApp [-Dagree=true] [-Durl=https://example.org/]
 * -Dagree=true clicks "同意" on the privacy agreement and follows the app to the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The domain is written before any activity is built, so requests made during setup
        // already go to this server.
        AppServer server = AppServer.start().pointAppAt(app);
        System.out.println("app server: " + server.baseUrl() + ", application: " + app.getClass().getName());
        // The launcher class comes from the manifest rather than being named here; an empty url
        // property counts as absent and adds no extra.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String url = System.getProperty("url");
        if (url != null && !url.isEmpty()) launch.putExtra("url", url);
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // the first dump.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        settle(1000);
        print(activity);
        if (!Boolean.getBoolean("agree")) return;
        View agree = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意");
        System.out.println("\n>>> click 同意");
        agree.performClick();
        // Polls up to 100 times at 100 ms steps, about ten seconds, for an activity the app
        // starts. If none comes, the loop just ends and only the request log is printed.
        for (int i = 0; i < 100; i++) {
            settle(100);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // The next screen gets a longer settle than the first one before it is dumped.
                settle(2000);
                print(activity);
                break;
            }
        }
        System.out.println("\napp server requests: " + server.requests());
    }

    /** Runs the main looper for the given time while background threads go on. */
    static void settle(long millis) throws InterruptedException {
        // Each step advances the main looper's clock by 50 ms and then sleeps 50 ms of real time,
        // so server threads can answer in between. For example, 1000 gives 20 steps. A value that
        // is not a multiple of 50 rounds up: 120 runs 3 steps.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static void print(Activity activity) {
        System.out.println("\n=== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "");
        // getShownDialogs also lists dialogs that have since been dismissed, so only those still
        // showing are dumped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("--- dialog " + dialog.getClass().getSimpleName());
                print(dialog.getWindow().getDecorView(), "");
            }
        }
    }

    static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views without an id have View.NO_ID (-1). An id with no resource entry name throws, and
        // that view is printed without a name.
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {
            }
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) line.append(" \"").append(text).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level of children is indented two more spaces.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    static View find(View view, String text) {
        // contentEquals compares characters, so a styled label still matches. The search is
        // depth-first, returns the first match in child order, does not check visibility, and
        // gives null when nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
