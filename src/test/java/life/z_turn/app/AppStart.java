/*
 * Shows the app as a user would see it on screen. The launcher activity is found through the
 * package manager rather than by class name, and it is built through its whole lifecycle against a
 * StubServer started by TestSupport. There are two waits, in order: first until the events list
 * has rows, then a fixed stretch for images. After that the decor view is walked for its text and
 * drawn into a PNG. NATIVE graphics mode is what makes the drawing produce real pixels.
 */
package life.z_turn.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the app with Robolectric as its host against the stand-in server,
 * launches the manifest's launcher activity, waits for the events list, prints the text on
 * screen and writes target/screen.png. Not part of the default test run:
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = TestSupport.startServer();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent only names the component, so the class is loaded by its name.
        // asSubclass fails at once with a ClassCastException if the manifest's launcher is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
                return list != null && list.getChildCount() > 0;
            }
        });
        // Give Picasso time to bring the images from the server.
        for (int i = 0; i < 100; i++) {
            // Each pass sleeps 20 ms of real time so background downloads can finish, then moves
            // the paused main looper on by 20 ms so their callbacks run. The 100 passes give about
            // two seconds of each.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("=== " + launcher.getSimpleName() + " on screen ===\n" + text);
        // The bitmap takes the decor view's laid-out size, so the screenshot covers everything the
        // window draws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: target/screen.png ===");
        server.stop();
    }

    /**
     * Appends the text of every visible TextView, depth first and in child order, one per line. A
     * view that is not VISIBLE ends the walk for its whole subtree, so text inside a GONE or
     * INVISIBLE container never appears. Empty TextViews add no blank lines.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
