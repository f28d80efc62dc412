/*
 * Shows a full-screen message dialog whose text comes from the "ComingFrom" intent extra, and
 * decides what the app does when the user presses OK. onCreate shows the message, sets the hint
 * line, may turn off auto mode, and for connection-failure messages creates a SettingsPopup and
 * shows a settings button that settingsScreen opens. finishDialog closes the dialog and matches
 * the same message: some messages bump AppGlobals.popupDismissCount, some do nothing, and many
 * restart at the keyfob splash screen with an EXIT extra and kill the process. The back key is
 * ignored, so the dialog's buttons are the way out.
 */
package com.brivono.interlogix.advisorsync.Menu;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.sitedb.SiteRestarter;

public class ExitPopup extends ExitMenuActivity {

    private final String tag = "ExitPopup";
    private Button settingsButton;
    /**
     * Message from the launching intent; both onCreate and finishDialog branch on its exact
     * wording (case ignored in most checks), so callers must pass these strings verbatim.
     */
    private String comingFrom;
    /**
     * Set only for connection-failure messages in onCreate; if it is still null, settingsScreen's
     * call throws and the exception is caught and printed there.
     */
    SettingsPopup settingsPopup;
    private TextView dialogText;
    private TextView exitText;

    /**
     * OK handler: the first matching branch, in the order below, wins, and any unmatched message
     * falls to the last else. Exceptions from any branch, such as a null comingFrom or a
     * non-numeric firmware version, are caught and printed at the bottom.
     */
    public void finishDialog(View v) {

        try{
            // finish() runs first, so the dialog is already closing when a branch starts another
            // activity or kills the process.
            finish();

            // The Wi-Fi registration and push-registered messages both count a dismissal;
            // SettingsPopup's logout resets this counter to 0.
            if (comingFrom.equalsIgnoreCase("Please enable Wi-Fi to perform AdvisorSync registration")) {
                AppGlobals.popupDismissCount++;
            } else if (comingFrom.equalsIgnoreCase("Please enable Bluetooth to perform AdvisorSync registration") || comingFrom.equalsIgnoreCase("Please enable valid details") ||
            comingFrom.equalsIgnoreCase("Unable to connect to AdvisorSync Server")) {
                // Nothing to do for these messages
            } else if (comingFrom.equalsIgnoreCase("Push Notification Registered Successfully")) {
                AppGlobals.popupDismissCount++;
            } else if (comingFrom.equalsIgnoreCase("Someone logged in with same pin.")) {

                // Duplicate-PIN login: starts the keyfob splash in a new, cleared task with EXIT
                // set, finishes the activity recorded in AppGlobals, then kills the process.
                Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                AppGlobals.currentActivity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                getParent().finish();
                AppGlobals.sessionActive = false;
            } else if (comingFrom.equalsIgnoreCase("Not able to connect to panel. Please try to connect again.")) {
                // Only firmware below 196 restarts: "195" parses to 195 and restarts, while "196"
                // just closes the dialog. A non-numeric version throws NumberFormatException,
                // which the outer catch prints.
                if (Integer.parseInt(AppGlobals.settings.getFirmwareVersion().trim()) < 196) {
                    Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    AppGlobals.currentActivity.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    getParent().finish();
                    AppGlobals.sessionActive = false;
                }
            } else if (comingFrom.equalsIgnoreCase("Not able to connect to panel. Please try to connect again./Update the settings and relaunch the app")
                    || (comingFrom.contains("Found panel ip IP:")
                    || comingFrom.contains(AppGlobals.currentActivity.getString(R.string.toast_registration_failed))
                    || comingFrom.contains(AppGlobals.currentActivity.getString(R.string.toast_registration_successful)))) {

                // Matches the longer connect-failure message exactly, but uses contains() for the
                // found-panel-IP text and the registration failed and successful string resources,
                // so longer messages that embed those texts also restart the app.
                Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                AppGlobals.currentActivity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                getParent().finish();
                AppGlobals.sessionActive = false;

            } else if (comingFrom.equalsIgnoreCase("Low Wifi network.Cannot communicate with Advisor any more.")) {

                // The low-Wi-Fi and no-connectivity branches restart the splash with only
                // CLEAR_TOP and do not touch AppGlobals.sessionActive.
                Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                getParent().finish();

            } else if (comingFrom.equalsIgnoreCase("AdvisorSync Connectivity Status:No Connectivity Found.")) {

                Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                getParent().finish();

            }
            else if (comingFrom.equalsIgnoreCase("Registration failed.Please try again.")) {
                try {

                    // A stored site id that is non-null and non-empty sends the app through
                    // SiteRestarter; otherwise the process is simply killed. Failures here are
                    // caught locally.
                    if (AppGlobals.settings.getSiteId() != null && AppGlobals.settings.getSiteId().length() > 0) {
                        SiteRestarter.restartApp();
                    } else {

                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                        getParent().finish();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            else if (comingFrom.equalsIgnoreCase("Please check the internet connection and try again.")) {
                DebugLog.logInfo("", "hi ");

                Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // setFlags replaces the whole flag set, so only FLAG_ACTIVITY_CLEAR_TASK stays on
                // the intent and the CLEAR_TOP added above no longer applies.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("EXIT", true);
                startActivity(intent);

                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);

                getParent().finish();
            }
            else {

                // Any other message only restarts the keyfob splash with EXIT set; the process
                // keeps running.
                Intent intent = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);

            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * The empty body swallows the back key, so the dialog can only be left through its buttons.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Landscape is requested whenever settings are loaded, on tablets and phones alike.
        if (AppGlobals.settings != null) {
            if (AppGlobals.settings.isTablet() || AppGlobals.settings.isLargeScreen()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        // The no-title feature must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exit_popup);
        // The launching intent must carry extras with a ComingFrom string; the checks below call
        // methods on it with no null check.
        comingFrom = getIntent().getExtras().getString("ComingFrom");
        DebugLog.logInfo("hi ", "22" + comingFrom);
        dialogText = (TextView) findViewById(R.id.dialog_text);
        settingsButton = (Button) findViewById(R.id.btn_settings_dialog);
        dialogText.setText(comingFrom);
        exitText = (TextView) findViewById(R.id.dialog_text_exit);
        exitText.setText("Press ok to close");

        // A case-sensitive match against the auto_mode_failed resource switches auto mode off in
        // the shared settings.
        if (comingFrom.equals(getString(R.string.auto_mode_failed))) {
            AppGlobals.settings.setAutoMode(false);
        }

        // These checks only replace the hint line; the message itself was already set above.
        if (comingFrom.equalsIgnoreCase("Someone logged in with same pin.")) {
            exitText.setText("Press ok to close and reconnect");

        }
        if(comingFrom.equalsIgnoreCase("Mobile lost connection with Advisor.")){
            exitText.setText("Press ok to close");
        }
        if (comingFrom.equalsIgnoreCase("Not able to connect to panel. Please try to connect again./Update the settings and relaunch the app") ) {

            // settingsPopup is created for this message and for the low-firmware case below. settingsScreen uses it.
            settingsPopup = new SettingsPopup(this);
            settingsButton.setVisibility(View.VISIBLE);
        }

        // trim() lets a padded message match here. Firmware below 196 gets the settings button and
        // the firmware hint, and for the plain message finishDialog uses the same threshold to
        // restart on OK. A non-numeric version is caught and the plain dialog is kept.
        if (comingFrom.trim().equalsIgnoreCase("Not able to connect to panel. Please try to connect again.") || comingFrom.contains("Found panel ip IP:")) {

            try {
                if (Integer.parseInt(AppGlobals.settings.getFirmwareVersion().trim()) < 196) {
                    settingsPopup = new SettingsPopup(this);
                    settingsButton.setVisibility(View.VISIBLE);
                    exitText.setText(R.string.firmwareversioninfo);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }

    }
    public void settingsScreen(View v) {
        try {

            // Resizes this window to full width and 75% of the screen height (1920 px tall gives
            // 1440 px), the same height SettingsPopup uses, before showing the popup.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, Resources.getSystem().getDisplayMetrics().heightPixels * 75 / 100);
            settingsPopup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
