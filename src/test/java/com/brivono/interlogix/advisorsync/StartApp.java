/*
 * Launches the app's launcher activity, SplashScreen_Keyfob, under Robolectric against a
 * PanelStandIn listening on port 8181, and follows the screens it starts. It then prints the last
 * screen's class, its visible texts and any WebView page text, and writes a PNG of that screen.
 * Control runs from start through AppFlow.pointAtStandIn and a polling loop that hands each
 * started intent to AppFlow.launch, then to report, which walks the view tree with collect and
 * renders the decor view into a bitmap. The panel is stopped in finally, so the port is released
 * even when launching or reporting throws.
 */
package com.brivono.interlogix.advisorsync;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.ExitGuard;
import com.brivono.interlogix.advisorsync.testing.X509KeyManagers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): runs the app as its host would. It starts the stand-in panel on
 * 127.0.0.1 (port 8181, the port the app uses), points the app at it through the stored panel
 * address settings, launches the launcher SplashScreen_Keyfob under Robolectric, prints which screen
 * is up and what it shows, and saves a screenshot in target/screens/. Not a test: surefire runs it
 * only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ExitGuard.install();
        X509KeyManagers.install();
        PanelStandIn panel = new PanelStandIn().start(8181);
        try {
            AppFlow.pointAtStandIn();
            Activity activity = Robolectric.buildActivity(SplashScreen_Keyfob.class).setup().get();
            Activity shown = activity;
            // Twenty rounds of 250 ms of main-looper time give the splash and the screens after it
            // about 5 seconds of simulated time. Each round takes at most one started intent, so
            // shown ends as the last screen launched.
            for (int i = 0; i < 20; i++) {
                ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
                // The next started intent is asked of the current screen's shadow, so once a
                // screen is launched, later intents are looked for on that screen.
                android.content.Intent next = org.robolectric.Shadows.shadowOf(shown).getNextStartedActivity();
                if (next != null) {
                    shown = AppFlow.launch(next);
                }
            }
            report(shown);
        } finally {
            panel.stop();
        }
    }

    private static void report(Activity activity) throws Exception {
        System.out.println("screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("shows:" + text);
        // A window that was never laid out can report a size of zero; 480×800 is then used,
        // because createBitmap rejects a zero width or height.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        // EXACTLY specs force the tree to the chosen size, and layout then places it at the
        // origin; drawing before both steps would render views that have no size or position.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The file is named after the screen's simple class name, so a run that ends on the same
        // screen overwrites the earlier PNG.
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getPath());
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is INVISIBLE or GONE returns before its children are walked, so hidden
        // containers hide all their texts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; a label reading "Connect" is appended as a new line "
        // [Connect]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof WebView && org.robolectric.Shadows.shadowOf((WebView) view).getLastLoadData() != null) {
            // the page the screen loaded, as text (the renderer draws nothing under Robolectric)
            String page = org.robolectric.Shadows.shadowOf((WebView) view).getLastLoadData().data;
            // FROM_HTML_MODE_COMPACT turns the markup into plain text, and trim drops the
            // whitespace around it.
            text.append("\n  [page: ").append(Html.fromHtml(page, Html.FROM_HTML_MODE_COMPACT).toString().trim()).append(']');
        }
        if (view instanceof ViewGroup) {
            // The walk is depth-first, so a parent's text comes before its children's texts, in
            // child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
