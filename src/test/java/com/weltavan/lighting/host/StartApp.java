/*
 * Follows the app's own start-up from the manifest's launcher intent, one activity per hop, until
 * an activity starts nothing more or ten hops have passed. Each hop builds and sets up the
 * activity, then moves the main looper's clock forward a second at a time until that activity has
 * started another. The last activity's decor view is then walked to print its visible texts and
 * drawn into a bitmap for the PNG.
 */
package com.weltavan.lighting.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does, with Robolectric as its host: the manifest's launcher activity,
 * then each activity it starts; prints the texts on the last screen and writes
 * target/start-screen.png. Run with `mvn -q test -Pstart`; `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The hop cap stops a chain of activities that keeps starting others; a null intent ends
        // the walk.
        for (int hops = 0; intent != null && hops < 10; hops++) {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("> " + cls.getName());
            // The intent is handed on so each activity sees the extras its predecessor set.
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            // The splash screen waits before it moves on.
            for (int second = 0; second < 10 && shadowOf(activity).peekNextStartedActivity() == null; second++) {
                // Only peeking keeps the started intent queued for getNextStartedActivity below.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        print(root);
        // The qualifiers give a 360 by 640 dp screen at xhdpi's 2x density, so a full-window decor
        // view is 720 by 1280 pixels.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View v) {
        // isShown is false when this view or any ancestor is not visible, so a hidden container
        // skips its whole subtree.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView text = (TextView) v;
            // An empty field falls back to its hint, so an empty EditText hinted "Email" prints
            // "Email".
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  [" + v.getClass().getSimpleName() + "] " + shown);
            }
        }
        if (v instanceof ViewGroup) {
            // Children are visited in index order, so the printout follows the layout depth first.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
