/*
 * Walks the app's screens starting from its launch intent. Each activity is built and set up, the
 * main looper is run forward, and the screen and any showing dialog are reported, with the dialog
 * accepted through its button. The activity that a screen starts becomes the next loop step, so
 * the walk ends when a screen starts nothing. The shots counter numbers the PNG files in the order
 * the screens were drawn.
 */
package com.pd.ScreenRecording;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a launcher and a new user would (the host's part only):
 * {@code mvn -o -q test -Dtest=AppStart}. Prints each screen's activity and visible texts and writes
 * a PNG of it under target/screens/. Not named *Test, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Output folder for the PNGs; start creates it before anything is drawn.
     */
    private final File dir = new File("target/screens");
    /**
     * Counts the PNGs written so that each file name starts with its order; screens of zero size
     * don't advance it.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        // Robolectric runs no manifest providers: start ProcessLifecycleOwner as the platform would.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Context app = RuntimeEnvironment.getApplication();
        // Null when the package has no launcher activity, in which case the loop never runs.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            // The class named in the intent is loaded by name and must be an Activity. setup
            // drives it through create, start and resume and makes it visible.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Half a second of main-looper time lets posted work, such as a delayed dialog, run
            // before the screen is captured.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            show(activity.getClass().getName(), activity.getWindow().getDecorView());
            // getLatestDialog can return a dialog from an earlier screen, hence the isShowing
            // check.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show(activity.getClass().getSimpleName() + " dialog", dialog.getWindow().getDecorView());
                View agree = find(dialog.getWindow().getDecorView(), "同意");
                if (agree != null) {
                    System.out.println("-> " + ((TextView) agree).getText());
                    agree.performClick();
                }
            }
            // Three seconds of looper time lets timed transitions after the click start the next
            // activity before it is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // getNextStartedActivity consumes the intent and returns null once nothing new was
            // started, which ends the walk.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private void show(String title, View root) throws Exception {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + title + ": " + texts);
        // A view that has not been laid out has zero size, and Bitmap.createBitmap rejects zero
        // dimensions, so such a screen is listed but not drawn.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Each run of characters outside ASCII letters and digits becomes one underscore. For
        // example, "SplashActivity dialog" as the second shot gives "2-SplashActivity_dialog.png".
        File file = new File(dir, (++shots) + "-" + title.replaceAll("[^A-Za-z0-9]+", "_") + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   " + file);
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false if this view or any ancestor is hidden, so a hidden subtree is skipped
        // as a whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, and texts are collected depth-first, parent before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The shown button whose text is the given word (the agreement dialog's accept button). */
    private static View find(View view, String word) {
        // contentEquals compares against the CharSequence, so styled text matches too. A hidden
        // group is still searched, but its children are hidden as well, so none of them match.
        if (view.isShown() && view instanceof TextView && word.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The first match in depth-first order wins.
                View found = find(((ViewGroup) view).getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
