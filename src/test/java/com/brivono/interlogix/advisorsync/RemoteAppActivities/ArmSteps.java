package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.testing.AppFlow;

/** Test helper for the arm, disarm, emergency and alarm tests: steps a user takes on the app's screens. */
public final class ArmSteps {

    private ArmSteps() {
    }

    /** Waits out a home screen's own start-up requests (they share the reply buffers) before a tap. */
    public static void settle() {
        final String[] last = {null};
        final long[] since = {0};
        AppFlow.idleUntil(15000, () -> {
            String now = AppGlobals.readData + "|" + AppGlobals.panelResponse;
            if (!now.equals(last[0])) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 1500;
        });
    }

    /** Keys the code on a keypad screen, presses OK and waits for one of the next screens. */
    @SafeVarargs
    public static Activity code(Activity keypad, String pin, Class<? extends Activity>... next) {
        enter(keypad, pin);
        return AppFlow.expect(next);
    }

    /** Keys the code on a keypad screen and presses OK. */
    public static void enter(Activity keypad, String pin) {
        for (char digit : pin.toCharArray()) {
            AppFlow.click(keypad, keypad.getResources().getIdentifier("btn" + digit, "id", keypad.getPackageName()));
        }
        AppFlow.click(keypad, R.id.btnContinue);
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
