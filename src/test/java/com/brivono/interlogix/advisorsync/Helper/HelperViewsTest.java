package com.brivono.interlogix.advisorsync.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/**
 * The Helper views as their callers use them: the arm/disarm menu hands a click to the listener
 * under both names the home screens implement; the agreement's scroll view reports scrolling to
 * its end; the camera view's source reads the JPEG frames of a motion-JPEG stream.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperViewsTest {

    @Test
    public void armDisarmMenuClickReachesTheListenerUnderBothNames() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button anchor = new Button(activity);
        activity.setContentView(anchor);
        final int[] clicked = {-1, -1};

        // KeyfobHome: addOption, setEnabled(false), setItemListener with onItemSelected.
        ArmDisarmMenu menu = new ArmDisarmMenu(activity, 0);
        ArmOption arm = new ArmOption(1, " ARM ");
        ArmOption disarm = new ArmOption(2, "DISARM");
        arm.setEnabled(false);
        disarm.setEnabled(false);
        menu.addOption(arm);
        menu.addOption(disarm);
        menu.setItemListener(new ArmDisarmMenu.ArmDisarmItemListener() {
            @Override
            public void onItemSelected(ArmDisarmMenu source, int index, int option) {
                clicked[0] = index;
                clicked[1] = option;
            }
        });
        menu.show(anchor);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        ((ViewGroup) window.getContentView()).getChildAt(1).performClick();
        assertEquals(1, clicked[0]);
        assertEquals(2, clicked[1]);
        assertFalse(window.isShowing());

        // RemoteHome: addItem, OnItemClickListener with onItemClick; Thermostats replaces the options.
        menu.setOptions(new ArmOption[] {new ArmOption(4, " AUTO"), new ArmOption(5, " SAVE ENERGY")});
        menu.setOnItemClickListener(new ArmDisarmMenu.OnItemClickListener() {
            @Override
            public void onItemClick(ArmDisarmMenu source, int position, int itemId) {
                clicked[0] = position;
                clicked[1] = itemId;
            }
        });
        menu.show(anchor);
        window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(2, ((ViewGroup) window.getContentView()).getChildCount());
        ((ViewGroup) window.getContentView()).getChildAt(0).performClick();
        assertEquals(0, clicked[0]);
        assertEquals(4, clicked[1]);
    }

    @Test
    public void scrollViewExtReportsScrollingToTheEnd() {
        Context context = RuntimeEnvironment.getApplication();
        ScrollViewExt scrollView = new ScrollViewExt(context);
        View text = new View(context);
        text.setMinimumHeight(2000);
        scrollView.addView(text, new FrameLayout.LayoutParams(300, FrameLayout.LayoutParams.WRAP_CONTENT));
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        scrollView.layout(0, 0, 300, 500);
        final boolean[] atEnd = {false};
        // AgreementActivity's test: the last child's bottom against the visible bottom.
        scrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ScrollViewExt view, int x, int y, int oldx, int oldy) {
                View last = view.getChildAt(view.getChildCount() - 1);
                atEnd[0] = last.getBottom() - (view.getHeight() + view.getScrollY()) <= 0;
            }
        });
        scrollView.scrollTo(0, 700);
        assertFalse(atEnd[0]);
        scrollView.scrollTo(0, 1500);
        assertTrue(atEnd[0]);
    }

    @Test
    public void streamSourceReadsTheFramesOfAMotionJpegStream() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        final byte[] frame = jpeg.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/video", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // One part with a Content-Length, one without.
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes());
                out.write(frame);
                out.write("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
                out.write(frame);
                out.write("\r\n--frame--\r\n".getBytes());
            }
        });
        server.start();
        try {
            StreamSourceFactory.StreamSource source = StreamSourceFactory.create(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/video");
            for (int i = 0; i < 2; i++) {
                Bitmap bitmap = source.readFrame();
                assertNotNull(bitmap);
                assertEquals(16, bitmap.getWidth());
                assertEquals(8, bitmap.getHeight());
            }
            assertNull(source.readFrame());
            source.close();
        } finally {
            server.stop(0);
        }
    }
}
