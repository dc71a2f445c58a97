/*
 * Boots the app under Robolectric the way a launcher would and saves its first screen as a PNG,
 * and can be run from main without a JUnit harness. main runs the start test through JUnitCore and
 * turns the result into an exit code. The test starts a sync server on port 18080, resolves the
 * package's launch intent to an activity class, drives that activity through setup, drains the
 * main looper, then draws the window to a file. The server is stopped in finally, so it stops even
 * when the launch throws.
 */
package im.doit.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import syncserver.SyncServer;

/**
 * The README's start command: starts the stand-in sync server, then the app as its host does
 * (Robolectric: the Application from the manifest, then the LAUNCHER activity), and writes the
 * screen it shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 on success and 1 on any failure, so a script can check the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        SyncServer server = SyncServer.start(18080);
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The activity comes from the package's launch intent rather than a fixed class name,
            // so the test follows whichever activity the app declares as its launcher.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            // Runs work posted to the main thread during setup, so the saved screen shows its
            // results.
            ShadowLooper.idleMainLooper();
            String png = screenshot(activity, "target/start.png");
            System.out.println("Started " + activity.getClass().getName() + ", screen: " + png);
        } finally {
            server.stop();
        }
    }

    /** Draws the activity's window into a PNG file and returns its path. */
    public static String screenshot(Activity activity, String path) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the view must already be measured
        // for a non-empty image.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }
}
