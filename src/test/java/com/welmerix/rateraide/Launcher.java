/*
 * Runs the Start test through JUnit from a plain main method and exits with status 0 only when
 * exactly one test ran and passed. Start resolves the package's launcher activity, launches it,
 * keeps launching each activity it starts inside the same package, then lays out and draws the
 * last one's window at a fixed 480×800 into a bitmap before printing its visible texts.
 */
package com.welmerix.rateraide;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: `mvn -q test-compile exec:exec@start`. Robolectric boots the manifest's Application,
 * launches the manifest's launcher activity and follows the activities it starts, then saves a
 * picture of the screen to target/start-screen.png and prints the texts on it.
 */
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // A run count of 0 also fails, so a test that was never found or run cannot pass silently.
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {

        @Test
        public void start() throws Exception {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            // The first resolved activity is used; if none resolves, get(0) throws and the test
            // fails.
            intent.setClassName(pkg, found.get(0).activityInfo.name);
            Activity activity = launch(intent);
            Intent next;
            // The chain stops at an intent with no component or one aimed at another package, such
            // as a browser, so the screen drawn is the last activity of this app.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null
                    && next.getComponent() != null && pkg.equals(next.getComponent().getPackageName())) {
                activity = launch(next);
            }
            View root = activity.getWindow().getDecorView();
            // Nothing lays the decor view out for a window that is never shown, so it is measured
            // and laid out by hand to the same 480×800 as the bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            // The stream is closed even when compress throws.
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + activity.getClass().getName() + " (" + png.getAbsolutePath() + ")");
            printTexts(root);
        }

        @SuppressWarnings("unchecked")
        private static Activity launch(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume; idling the main looper
            // then runs the tasks it posted, so the next started activity and the drawn views
            // reflect them.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return activity;
        }

        private static void printTexts(View view) {
            // A hidden or gone view skips its whole subtree, children included.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Empty texts are left out of the printout.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
