package com.brivono.interlogix.advisorsync.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.brivono.interlogix.advisorsync.standin.PanelStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The camera view's source as VideoStreamActivity uses it: it reads the JPEG frames of the panel
 * camera's motion-JPEG stream one by one, up to the stream's end.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperViewsTest {

    @Test
    public void streamSourceReadsTheFramesOfAMotionJpegStream() throws Exception {
        PanelStandIn panel = new PanelStandIn().start(8181);
        try {
            StreamSourceFactory.StreamSource source = StreamSourceFactory.create(panel.videoUrl());
            Bitmap bitmap = source.readFrame();
            assertEquals(320, bitmap.getWidth());
            assertEquals(240, bitmap.getHeight());
            int frames = 1;
            while (source.readFrame() != null) {
                frames++;
            }
            assertTrue(frames > 1);
            source.close();
        } finally {
            panel.stop();
        }
    }
}
