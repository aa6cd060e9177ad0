// The start command: launches the app under Robolectric, its host here (not a test; asserts nothing).
package com.melrolio.HCSBBibleFreeApp.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The start command, not a test (its name is outside surefire's test patterns, and it asserts
 * nothing). Run from the project directory:
 *
 * <pre>
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=Podcast35370]
 * </pre>
 *
 * It brings the stub podcast server up, sets up the host stand-in, launches the launcher activity
 * named by the system property {@code screen} (Podcast35369 by default) with a MAIN / LAUNCHER intent
 * as Android would, runs the loopers, services and background work until the episode list shows,
 * prints the visible texts of the screen and writes a PNG of it to target/screen-&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    private static final String DEFAULT_SCREEN = "Podcast35369";
    private static final long LIST_TIMEOUT_MS = 60_000;

    @Test
    public void start() throws Exception {
        PodcastServer.start();
        try {
            Host host = Host.install();
            Application app = RuntimeEnvironment.getApplication();
            String screen = screenName();
            Class<? extends Activity> activityClass = launcherActivity(app, screen);
            System.out.println("== Launching " + activityClass.getName());
            ActivityController<? extends Activity> controller = host.launch(activityClass);
            Activity activity = controller.get();

            long end = System.currentTimeMillis() + LIST_TIMEOUT_MS;
            host.pump();
            while (!listShows(activity.getWindow().getDecorView()) && System.currentTimeMillis() < end) {
                host.advance(100);
            }
            host.pump();

            View decor = activity.getWindow().getDecorView();
            System.out.println("== Visible texts of " + activityClass.getSimpleName()
                    + (listShows(decor) ? "" : " (the episode list did not show)"));
            StringBuilder texts = new StringBuilder();
            collectTexts(decor, texts);
            System.out.print(texts);

            File png = new File(new File(System.getProperty("basedir", "."), "target"),
                    "screen-" + activityClass.getSimpleName() + ".png");
            writePng(decor, png);
            System.out.println("== Screen written to " + png.getPath());
        } finally {
            PodcastServer.stop();
        }
    }

    private static String screenName() {
        String screen = System.getProperty("screen");
        if (screen == null || screen.trim().isEmpty() || screen.contains("${")) {
            return DEFAULT_SCREEN;
        }
        return screen.trim();
    }

    /** The app's MAIN / LAUNCHER activity whose class name is, or ends with, the given name. */
    private static Class<? extends Activity> launcherActivity(Application app, String screen)
            throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        StringBuilder names = new StringBuilder();
        for (ResolveInfo info : found) {
            String name = info.activityInfo.name;
            names.append(' ').append(name);
            if (name.equals(screen) || name.endsWith("." + screen)) {
                return Class.forName(name, true, app.getClassLoader()).asSubclass(Activity.class);
            }
        }
        throw new IllegalArgumentException("No launcher activity named " + screen + "; launcher activities:" + names);
    }

    /** True when a list (RecyclerView or other adapter view) in the tree shows at least one row. */
    private static boolean listShows(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean isList = group instanceof android.widget.AdapterView || isSubclassOf(group.getClass(), "RecyclerView");
            if (isList && group.getChildCount() > 0) {
                return true;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                if (listShows(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSubclassOf(Class<?> type, String simpleName) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(simpleName)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the shown, laid-out TextViews (buttons, titles, rows), indented by depth. */
    private static void collectTexts(View view, StringBuilder out) {
        collectTexts(view, 0, out);
    }

    private static void collectTexts(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getWidth() > 0 && view.getHeight() > 0) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                for (int i = 0; i < depth; i++) {
                    out.append("  ");
                }
                out.append(text.toString().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    /** Draws the view into a bitmap of its size (the display's if it has none yet) and writes a PNG. */
    private static void writePng(View view, File file) throws IOException {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
