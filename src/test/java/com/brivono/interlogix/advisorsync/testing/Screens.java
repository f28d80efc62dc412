package com.brivono.interlogix.advisorsync.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper for the demo and unstarted-screen tests, which step screen by screen: the next
 * screen the app starts must be the one expected, and a click is the view's own click.
 */
public final class Screens {

    private Screens() {
    }

    public static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
    }

    public static <T extends Activity> T open(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The next screen the app started, opened with the intent the app built. */
    public static <T extends Activity> T follow(Class<T> c) {
        return open(c, next(c));
    }

    /** The intent of the next screen the app started, which must be c. */
    public static Intent next(Class<? extends Activity> c) {
        return started(c, next());
    }

    /** The intent, which must be there and start c. */
    public static Intent started(Class<? extends Activity> c, Intent intent) {
        assertNotNull("no screen started, expected " + c.getSimpleName(), intent);
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next screen the app started (after the main looper idles), or null. */
    public static Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Drops the screens the app started. */
    public static void drain() {
        while (next() != null) {
        }
    }
}
