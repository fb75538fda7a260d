/*
 * Finds the app's launcher activity through the package manager, builds it with its own launch
 * intent, and prints the visible view tree. If the activity is main, it also prints the WebView's
 * last URL. The main method runs this class through JUnit, which gives Robolectric's runner the
 * chance to set up the Android environment first.
 */
package net.lorvidex.webrtc2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. It starts the app in Robolectric through its launcher intent, as a
 * device's launcher would, and prints what the screen then shows: the visible views and the WebView's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Calling start() directly would skip the Robolectric runner and its environment. Exit status
     * 1 on any failure, after printing each trace, lets a shell script detect a failed start.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity. Its class is
        // loaded by name and cast without a check, hence the suppressed warning.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launch.getComponent().flattenToShortString() + "; the screen shows:");
        print(activity.findViewById(android.R.id.content), "");
        if (activity instanceof main) {
            System.out.println("WebView URL: " + shadowOf(((main) activity).mWebView).getLastLoadedUrl());
        }
    }

    /**
     * Walks the tree depth first, adding two spaces of indent per level, and an invisible view
     * hides its whole subtree. Views without a positive id print no name, because
     * getResourceEntryName needs a real resource id. Any TextView subclass, such as a button or an
     * edit field, also prints its text in quotes.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
