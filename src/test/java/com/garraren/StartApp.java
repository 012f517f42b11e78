/*
 * Runs the app against a freshly started API server for a manual walk-through: each new screen is
 * drawn to a PNG and its visible text printed. After each screen it waits up to five seconds for
 * the app to move on by itself; if it does not, it taps the next view id from the taps property,
 * by default intro_skip then feed_sign_up, and stops once a screen stays and no taps remain.
 */
package com.garraren;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import replacement.server.ApiServer;

/**
 * The start command (see README): the replacement server and the app from its launcher icon. Each
 * screen reached is printed with its visible text and drawn to target/screens/. When a screen
 * stays, the next view id of -Dtaps is tapped, as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        ApiServer server = Host.startServer();
        Host host = new Host();
        // Each comma-separated entry is a view id name, resolved in the app's package when tapped.
        Iterator<String> taps = Arrays.asList(System.getProperty("taps", "intro_skip,feed_sign_up").split(",")).iterator();
        Activity shown = host.launch();
        host.settle(500);
        show(shown, 1);
        // Screen 1 is the launch screen, so numbering continues from 2.
        for (int screen = 2; ; ) {
            // Polls in 100 ms steps, at most 50 times, for the current activity to change.
            for (int t = 0; t < 5000 && host.current() == shown; t += 100) {
                host.settle(100);
            }
            if (host.current() == shown) {
                if (!taps.hasNext()) {
                    break;
                }
                String tap = taps.next();
                System.out.println("tap " + tap);
                shown.findViewById(shown.getResources().getIdentifier(tap, "id", shown.getPackageName())).performClick();
                // A tap that leaves the same screen shown simply leads to another wait and the
                // next tap.
                continue;
            }
            // Lets the new screen finish layout and loading before it is drawn.
            host.settle(1500);
            shown = host.current();
            show(shown, screen++);
        }
        server.stop();
    }

    private static void show(Activity activity, int screen) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view's current width and height set the bitmap size, so it must already be
        // laid out.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // Named by screen number and activity class, for example 2-MainTabActivity.png.
        File file = new File("target/screens", screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getName() + "  (" + file + ")\n" + Host.visibleText(activity));
    }
}
