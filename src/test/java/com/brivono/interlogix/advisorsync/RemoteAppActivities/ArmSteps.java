package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.testing.AppFlow;

/** Test helper for the arm, disarm, emergency and alarm tests: steps a user takes on the app's screens. */
public final class ArmSteps {

    private ArmSteps() {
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
