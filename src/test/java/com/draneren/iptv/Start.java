/*
 * Launches the app as a phone's launcher would. It asks the package manager for the launch intent,
 * builds that activity through its full setup and drains the main looper so that posted work runs.
 * It then lays out the decor view at 1080×1920, draws it into a bitmap saved as a PNG, and prints
 * its texts through Screens.texts.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a phone does it: the app process (OreiclApp) and the launcher activity
 * that the manifest names. It prints the texts on the screen and writes a screenshot to
 * target/screen.png. Run it with the README's start command (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test public void launch() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // launch is null when the manifest names no launcher activity, and getComponent then
        // throws NullPointerException.
        Activity a = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // setup() runs create through resume, and idling afterwards runs the messages those
        // callbacks posted, so the drawing shows their results.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        // EXACTLY makes the root take the full 1080×1920 whatever its content asks for, so the
        // layout matches the bitmap drawn below pixel for pixel.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + a.getClass().getSimpleName() + " ==\n" + Screens.texts(root)
                + "(screenshot: target/screen.png)");
    }
}
