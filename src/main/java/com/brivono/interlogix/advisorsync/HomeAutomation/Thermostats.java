/*
 * Shows one thermostat from AppGlobals.thermostatList and sends the user's changes to its
 * setpoint, mode, fan and temperature scale through the PanelXmlClient singleton. Every change
 * follows one path. A request carrying a fresh timestamp token is made, and any reply but
 * okResponse resets the session and stops the process. Otherwise a CommandTask waits for
 * AppGlobals.pollResponse and sets AppGlobals.commandStatus, while an activity Timer checks that
 * status every 300 ms and then updates the screen. A status poll on opening runs the same way
 * through PollTask and AppGlobals.pollStatus. The arrows restart the activity on the neighbouring
 * index, wrapping at either end.
 */
package com.brivono.interlogix.advisorsync.HomeAutomation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Classes.ThermostatInfo;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Helper.ArmDisarmMenu;
import com.brivono.interlogix.advisorsync.Helper.ArmOption;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHome;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHomeMixed;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The view fields are looked up once in onCreate and reused by the click handlers and by the
 * runnables that the wait timers post back through runOnUiThread. The thermostat field holds a
 * reference to the entry in AppGlobals.thermostatList, not a copy. Writes to its setpoint, mode or
 * scale fields therefore change that shared list entry, which the next screen for the same index
 * reads again.
 */
public class Thermostats extends ExitMenuActivity {
    private ImageView thermostatIcon;
    private ProgressDialog progressDialog;
    private PanelXmlClient api;
    private Helper sessionManager;
    /**
     * Mode value last sent through setThermostatMode or an energy-saving request. The menu
     * listener sets 0 for off, 1 for heat, 2 for cool and 3 for auto, and 4 or 5 for the two
     * energy-saving variants.
     */
    private int commandCode;
    /**
     * Tick count shared by every activity-level wait timer except the heat branch of
     * btn_DownClick, which keeps its own. It is reset only when it reaches AppGlobals.maxTimeouts.
     * Ticks counted during an earlier wait that ended with status 1 or 2 therefore carry over into
     * the next wait.
     */
    private int timeoutCounter;
    /**
     * Position in AppGlobals.thermostatList, read from the ComingFrom extra. The arrows move it by
     * one and wrap between 0 and thermostatCount - 1.
     */
    private int thermostatIndex;
    private Button leftButton;
    private Button rightButton;
    private Button upButton;
    private Button downButton;
    private Button modeButton;
    private ImageView statusIcon;
    private TextView temperatureValue;
    private TextView thermostatName;
    private TextView temperatureUnit;
    private TextView modeLabel;
    private TextView setpointValue;
    private TextView setpointType;
    private TextView setpointDegree;
    /**
     * Timestamp from api.currentTimestamp(), taken again before every request and handed to the
     * CommandTask or PollTask that reads the matching reply.
     */
    private String sessionToken;
    /**
     * Pop-up list of mode options. It is created before the try block in onCreate, and its item
     * listener, set at the end of that block, sends the chosen mode.
     */
    private ArmDisarmMenu modeGroup;
    private ArmOption offMode;
    private ArmOption heatMode;
    private ArmOption coolMode;
    private ArmOption autoMode;
    private ArmOption saveEnergyMode;
    private ImageView fanIcon;
    private TextView fanStatusText;
    /**
     * Message text set by messageHandler from ErrorMessages for AppGlobals.lastStatus, whenever
     * that status is not -1.
     */
    private String pollMessage;
    /**
     * Integer value of the shown setpoint, read again from the text on every arrow press. The
     * confirmation timers compute the stored value from this field plus or minus one.
     */
    private int setpoint;
    /**
     * Scale code sent by btn_tempChange, always the opposite of the current tempScale. The
     * confirming runnable copies it into thermostat.tempScale.
     */
    private int tempUnit;
    private ThermostatInfo thermostat;
    private boolean isBusy;
    /**
     * True only when the thermostat status is "1". Each click handler that sends a request checks
     * it first and shows the offline toast instead.
     */
    private boolean isOffline;
    /**
     * Assigned in onCreate. It turns AppGlobals.lastStatus into message text when a message
     * arrives.
     */
    Handler messageHandler;

    /**
     * Runs before onCreate, so these defaults, including the shared PanelXmlClient instance, are
     * in place before any view is looked up or any handler can fire.
     */
    public Thermostats() {
        this.pollMessage = "";
        this.api = PanelXmlClient.getInstance();
        this.commandCode = 0;
        this.timeoutCounter = 0;
        this.sessionManager = new Helper();
        this.setpoint = 0;
        this.tempUnit = 0;
        this.isBusy = false;
        this.isOffline = false;
    }

    /**
     * Calls finish first so this screen closes as the chosen home screen opens. The new screen
     * receives AppGlobals.comingFrom as its ComingFrom extra, which lets it restore its own state.
     */
    public void btnClose_Click(final View v) {
        this.finish();
        // The caller is compared without regard to case, and homeScreenType 1 picks the plain home
        // over the mixed one. Both rules are repeated in the error dialog in onCreate.
        if (AppGlobals.thermostatCaller.equalsIgnoreCase("Keyfob")) {
            if (AppGlobals.homeScreenType == 1) {
                final Intent intent = new Intent(this, KeyfobHome.class);
                intent.putExtra("ComingFrom", AppGlobals.comingFrom);
                this.startActivity(intent);
            }
            else {
                final Intent intent = new Intent(this, KeyfobHomeMixed.class);
                intent.putExtra("ComingFrom", AppGlobals.comingFrom);
                this.startActivity(intent);
            }
        }
        else if (AppGlobals.homeScreenType == 1) {
            final Intent intent = new Intent(this, RemoteHome.class);
            intent.putExtra("ComingFrom", AppGlobals.comingFrom);
            this.startActivity(intent);
        }
        else {
            final Intent intent = new Intent(this, RemoteHomeMixed.class);
            intent.putExtra("ComingFrom", AppGlobals.comingFrom);
            this.startActivity(intent);
        }
    }

    /**
     * Lowers the heat or cool setpoint by one. The value comes from the setpoint text, not from
     * ThermostatInfo, so the request is for one below the integer part of what the screen shows.
     * ThermostatInfo and the text change only after the panel confirms. Modes other than "1" and
     * "2" send nothing here, and onCreate hides the arrows in those modes.
     */
    public void btn_DownClick(final View v) {
        if (!this.isOffline) {
            try {
                if (this.thermostat != null) {
                    this.downButton.setEnabled(false);
                    this.upButton.setEnabled(false);
                    // parseFloat accepts a decimal reading, and the int cast drops the fraction
                    // toward zero, so "68.5" gives 68. Text that is not a number throws
                    // NumberFormatException, which the catch below turns into a toast.
                    this.setpoint = (int)Float.parseFloat(this.setpointValue.getText().toString());
                    // Lower limit by scale. onCreate shows scale "1" as F, so the limit is 35 for
                    // Fahrenheit and 2 otherwise. The test is strict, so the lowest value ever
                    // sent is the limit itself. From 36 the request is for 35, and a press at 35
                    // shows the minimum-limit toast.
                    final int bound = this.thermostat.tempScale.equals("1") ? 35 : 2;
                    if (this.setpoint > bound) {
                        if (this.thermostat.mode.equals("1")) {
                            // A fresh token for each request. The same string goes to CommandTask,
                            // which passes it with the reply to parseThermostatChange.
                            this.sessionToken = this.api.currentTimestamp();
                            // Sends setpoint - 1 in the thermostat's own scale. A reply other than
                            // AppGlobals.okResponse takes the else branch below and ends the app
                            // rather than showing an error.
                            if (this.api.setHeatSetpoint(this.sessionToken, this.thermostat.model, this.thermostat.id, this.setpoint - 1, this.thermostat.tempScale).equals(AppGlobals.okResponse)) {
                                // CommandTask shows a progress dialog that cannot be cancelled. On
                                // its own timer it waits for AppGlobals.pollResponse, then parses
                                // the reply into AppGlobals.commandStatus, which the timer started
                                // next watches.
                                final CommandTask postCommand = new CommandTask(this.sessionToken);
                                postCommand.execute(new String[0]);
                                final Timer timer = new Timer();
                                // Checks commandStatus every 300 ms, starting 300 ms after
                                // scheduling. 1 means confirmed and 2 means refused, and any other
                                // value counts a tick. Because this counter starts at zero, the
                                // wait always lasts maxTimeouts ticks. With maxTimeouts at 20, for
                                // example, it gives up after the 20th tick, at 6 seconds.
                                timer.scheduleAtFixedRate(new TimerTask() {
                                    int ticks = 0;

                                    @Override
                                    public void run() {
                                        if (AppGlobals.commandStatus == 1) {
                                            timer.cancel();
                                            try {
                                                // Runs on the timer thread and recomputes the new
                                                // value from the setpoint field. With 70 read at the
                                                // press, "69" is stored in the shared
                                                // ThermostatInfo. Only the TextView update is posted
                                                // to the UI thread, because views may be touched
                                                // only there.
                                                Thermostats.this.thermostat.heatSetpoint = "" + (Thermostats.this.setpoint - 1);
                                                Thermostats.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Thermostats.this.setpointValue.setText(Thermostats.this.thermostat.heatSetpoint);
                                                    }
                                                });
                                                // Cleared once handled, so a later wait does not
                                                // take this confirmation as its own. CommandTask's
                                                // onPreExecute also clears it before every send.
                                                AppGlobals.commandStatus = 0;
                                            }
                                            catch (Exception e) {
                                                // Any exception while recording the confirmed value
                                                // is handled the same way as a refused request. The
                                                // session is reset, the splash screen is started
                                                // with EXIT, and the process ends.
                                                Thermostats.this.sessionManager.reset();
                                                final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                                // FLAG_ACTIVITY_CLEAR_TOP
                                                // removes the activities above the splash screen so
                                                // the EXIT extra reaches it.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.putExtra("EXIT", true);
                                                Thermostats.this.startActivity(intent);
                                                System.exit(0);
                                            }
                                        }
                                        else if (AppGlobals.commandStatus == 2) {
                                            AppGlobals.commandStatus = 0;
                                            timer.cancel();
                                        }
                                        else {
                                            // The counter belongs to this timer alone, so each
                                            // command gets its full wait.
                                            ++this.ticks;
                                            // On timeout commandStatus is left as it is,
                                            // pollingState becomes 0 and lastStatus becomes 3. The
                                            // setpoint text does not change.
                                            if (this.ticks == AppGlobals.maxTimeouts) {
                                                this.ticks = 0;
                                                timer.cancel();
                                                AppGlobals.pollingState = 0;
                                                AppGlobals.lastStatus = 3;
                                            }
                                        }
                                    }
                                }, 300L, 300L);
                            }
                            else {
                                // Refused request: Helper.reset clears the session, the splash
                                // screen is started on a cleared activity stack with EXIT set, and
                                // System.exit(0) stops the process at once.
                                this.sessionManager.reset();
                                final Intent intent = new Intent(this, SplashScreen_Keyfob.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("EXIT", true);
                                this.startActivity(intent);
                                System.exit(0);
                            }
                        }
                        else if (this.thermostat.mode.equals("2")) {
                            this.sessionToken = this.api.currentTimestamp();
                            if (this.api.setCoolSetpoint(this.sessionToken, this.thermostat.model, this.thermostat.id, this.setpoint - 1, this.thermostat.tempScale).equals(AppGlobals.okResponse)) {
                                final CommandTask postCommand = new CommandTask(this.sessionToken);
                                postCommand.execute(new String[0]);
                                final Timer timer = new Timer();
                                timer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (AppGlobals.commandStatus == 1) {
                                            timer.cancel();
                                            try {
                                                // Example: a press with 76 showing stores "75" as
                                                // coolSetpoint once commandStatus turns 1.
                                                Thermostats.this.thermostat.coolSetpoint = "" + (Thermostats.this.setpoint - 1);
                                                Thermostats.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Thermostats.this.setpointValue.setText(Thermostats.this.thermostat.coolSetpoint);
                                                    }
                                                });
                                                AppGlobals.commandStatus = 0;
                                            }
                                            catch (Exception e) {
                                                Thermostats.this.sessionManager.reset();
                                                final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.putExtra("EXIT", true);
                                                Thermostats.this.startActivity(intent);
                                                System.exit(0);
                                            }
                                        }
                                        else if (AppGlobals.commandStatus == 2) {
                                            AppGlobals.commandStatus = 0;
                                            timer.cancel();
                                        }
                                        else {
                                            // Unlike the heat branch above, this wait counts on
                                            // the shared timeoutCounter field, so it may reach
                                            // maxTimeouts sooner if earlier waits left ticks
                                            // behind.
                                            ++Thermostats.this.timeoutCounter;
                                            if (Thermostats.this.timeoutCounter == AppGlobals.maxTimeouts) {
                                                Thermostats.this.timeoutCounter = 0;
                                                timer.cancel();
                                                AppGlobals.pollingState = 0;
                                                AppGlobals.lastStatus = 3;
                                            }
                                        }
                                    }
                                }, 300L, 300L);
                            }
                            else {
                                this.sessionManager.reset();
                                final Intent intent = new Intent(this, SplashScreen_Keyfob.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("EXIT", true);
                                this.startActivity(intent);
                                System.exit(0);
                            }
                        }
                    }
                    else {
                        // Shown when the value already sits at or below the lower limit. No
                        // request is made and no timer is started.
                        Toast.makeText(this, AppGlobals.appContext.getString(R.string.error_thermo_min_temp_limit), Toast.LENGTH_SHORT).show();
                    }
                    // Both arrows are enabled again as soon as the request has been handed to
                    // CommandTask or skipped, not when the panel answers. During the wait the
                    // progress dialog, which cannot be cancelled, sits over the screen.
                    this.upButton.setEnabled(true);
                    this.downButton.setEnabled(true);
                }
            }
            catch (NumberFormatException e2) {
                // Reached when the setpoint text is not a number. No request has been sent at that
                // point.
                Toast.makeText(this, "Invalid temperature values please relaunch the thermostat app.", Toast.LENGTH_LONG).show();
                e2.printStackTrace();
            }
        }
        else {
            Toast.makeText(this, "Operation cannot be performed since the selected thermostat is offline.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the previous thermostat by finishing and restarting this activity with a new
     * ComingFrom index, wrapping from index 0 to the last. With 3 thermostats, index 0 goes to 2
     * and index 2 goes to 1. thermostatPolled is cleared so the next screen sends its own status
     * request if its capability is "0".
     */
    public void btn_LeftClick(final View v) {
        AppGlobals.navigating = false;
        AppGlobals.thermostatPolled = false;
        if (this.thermostatIndex == 0) {
            this.finish();
            final Intent intent = new Intent(this, Thermostats.class);
            intent.putExtra("ComingFrom", AppGlobals.thermostatCount - 1);
            this.overridePendingTransition(R.anim.left_to_right_for_left, R.anim.right_to_left_for_left);
            this.startActivity(intent);
        }
        else {
            this.finish();
            final Intent intent = new Intent(this, Thermostats.class);
            intent.putExtra("ComingFrom", this.thermostatIndex - 1);
            this.overridePendingTransition(R.anim.left_to_right_for_left, R.anim.right_to_left_for_left);
            this.startActivity(intent);
        }
    }

    /**
     * Opens the mode menu anchored to the pressed view. modeGroup is created before the try block
     * in onCreate, so it is never null here, even when the thermostat lookup failed; in that case
     * no options were added to it.
     */
    public void btn_ModeClick(final View v) {
        if (!this.isOffline) {
            if (this.modeGroup != null) {
                this.modeGroup.show(v);
            }
        }
        else {
            Toast.makeText(this, "Operation cannot be performed since the selected thermostat is offline.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mirror of btn_LeftClick, wrapping from the last index to 0. With 3 thermostats, index 2 goes
     * to 0 and index 0 goes to 1.
     */
    public void btn_RightClick(final View v) {
        AppGlobals.thermostatPolled = false;
        AppGlobals.navigating = false;
        if (this.thermostatIndex == AppGlobals.thermostatCount - 1) {
            this.finish();
            final Intent intent = new Intent(this, Thermostats.class);
            intent.putExtra("ComingFrom", 0);
            this.overridePendingTransition(R.anim.left_to_right_for_right, R.anim.right_to_left_for_right);
            this.startActivity(intent);
        }
        else {
            this.finish();
            final Intent intent = new Intent(this, Thermostats.class);
            intent.putExtra("ComingFrom", this.thermostatIndex + 1);
            this.overridePendingTransition(R.anim.left_to_right_for_right, R.anim.right_to_left_for_right);
            this.startActivity(intent);
        }
    }

    /**
     * Raises the heat or cool setpoint by one. It takes the same path as btn_DownClick, with the
     * upper limit in place of the lower one.
     */
    public void btn_UpClick(final View v) {
        if (!this.isOffline) {
            try {
                if (this.thermostat != null) {
                    this.upButton.setEnabled(false);
                    this.downButton.setEnabled(false);
                    this.setpoint = (int)Float.parseFloat(this.setpointValue.getText().toString());
                    // Upper limit: 95 for scale "1" (Fahrenheit) and 34 otherwise. The test is
                    // strict, so from 94 the request is for 95, and a press at 95 shows the
                    // maximum-limit toast. Together with the lower limit, the arrows only send
                    // values from 35 to 95 in Fahrenheit or 2 to 34 otherwise.
                    final int bound = this.thermostat.tempScale.equals("1") ? 95 : 34;
                    if (this.setpoint < bound) {
                        if (this.thermostat.mode.equals("1")) {
                            this.sessionToken = this.api.currentTimestamp();
                            if (this.api.setHeatSetpoint(this.sessionToken, this.thermostat.model, this.thermostat.id, this.setpoint + 1, this.thermostat.tempScale).equals(AppGlobals.okResponse)) {
                                final CommandTask postCommand = new CommandTask(this.sessionToken);
                                postCommand.execute(new String[0]);
                                final Timer timer = new Timer();
                                timer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (AppGlobals.commandStatus == 1) {
                                            timer.cancel();
                                            try {
                                                // Example: a press with 68 showing stores "69" as
                                                // heatSetpoint when the confirmation arrives.
                                                Thermostats.this.thermostat.heatSetpoint = "" + (Thermostats.this.setpoint + 1);
                                                Thermostats.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Thermostats.this.setpointValue.setText(Thermostats.this.thermostat.heatSetpoint);
                                                    }
                                                });
                                                AppGlobals.commandStatus = 0;
                                            }
                                            catch (Exception e) {
                                                Thermostats.this.sessionManager.reset();
                                                final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.putExtra("EXIT", true);
                                                Thermostats.this.startActivity(intent);
                                                System.exit(0);
                                            }
                                        }
                                        else if (AppGlobals.commandStatus == 2) {
                                            AppGlobals.commandStatus = 0;
                                            timer.cancel();
                                        }
                                        else {
                                            // Unlike the heat branch of btn_DownClick, this wait
                                            // counts on the shared timeoutCounter field.
                                            ++Thermostats.this.timeoutCounter;
                                            if (Thermostats.this.timeoutCounter == AppGlobals.maxTimeouts) {
                                                Thermostats.this.timeoutCounter = 0;
                                                timer.cancel();
                                                AppGlobals.pollingState = 0;
                                                AppGlobals.lastStatus = 3;
                                            }
                                        }
                                    }
                                }, 300L, 300L);
                            }
                            else {
                                this.sessionManager.reset();
                                final Intent intent = new Intent(this, SplashScreen_Keyfob.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("EXIT", true);
                                this.startActivity(intent);
                                System.exit(0);
                            }
                        }
                        else if (this.thermostat.mode.equals("2")) {
                            this.sessionToken = this.api.currentTimestamp();
                            if (this.api.setCoolSetpoint(this.sessionToken, this.thermostat.model, this.thermostat.id, this.setpoint + 1, this.thermostat.tempScale).equals(AppGlobals.okResponse)) {
                                final CommandTask postCommand = new CommandTask(this.sessionToken);
                                postCommand.execute(new String[0]);
                                final Timer timer = new Timer();
                                timer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (AppGlobals.commandStatus == 1) {
                                            timer.cancel();
                                            try {
                                                // Example: cool at 74 becomes "75". heatSetpoint
                                                // keeps its value.
                                                Thermostats.this.thermostat.coolSetpoint = "" + (Thermostats.this.setpoint + 1);
                                                Thermostats.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Thermostats.this.setpointValue.setText(Thermostats.this.thermostat.coolSetpoint);
                                                    }
                                                });
                                                AppGlobals.commandStatus = 0;
                                            }
                                            catch (Exception e) {
                                                Thermostats.this.sessionManager.reset();
                                                final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.putExtra("EXIT", true);
                                                Thermostats.this.startActivity(intent);
                                                System.exit(0);
                                            }
                                        }
                                        else if (AppGlobals.commandStatus == 2) {
                                            AppGlobals.commandStatus = 0;
                                            timer.cancel();
                                        }
                                        else {
                                            ++Thermostats.this.timeoutCounter;
                                            if (Thermostats.this.timeoutCounter == AppGlobals.maxTimeouts) {
                                                Thermostats.this.timeoutCounter = 0;
                                                timer.cancel();
                                                AppGlobals.pollingState = 0;
                                                AppGlobals.lastStatus = 3;
                                            }
                                        }
                                    }
                                }, 300L, 300L);
                            }
                            else {
                                this.sessionManager.reset();
                                final Intent intent = new Intent(this, SplashScreen_Keyfob.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("EXIT", true);
                                this.startActivity(intent);
                                System.exit(0);
                            }
                        }
                    }
                    else {
                        // Shown when the value already sits at or above the upper limit. Nothing
                        // is sent.
                        Toast.makeText(this, AppGlobals.appContext.getString(R.string.error_thermo_max_temp_limit), Toast.LENGTH_SHORT).show();
                    }
                    this.upButton.setEnabled(true);
                    this.downButton.setEnabled(true);
                }
            }
            catch (NumberFormatException e2) {
                Toast.makeText(this, "Invalid temperature values please relaunch the thermostat app.", Toast.LENGTH_LONG).show();
                e2.printStackTrace();
            }
        }
        else {
            Toast.makeText(this, "Operation cannot be performed since the selected thermostat is offline.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switches the thermostat to the other temperature scale. Only the scale code is sent.
     * Readings and setpoints are not changed here, and the activity is recreated after
     * confirmation so onCreate builds every label again from the new tempScale.
     */
    public void btn_tempChange(final View v) {
        if (!this.isOffline) {
            if (this.thermostat != null) {
                this.sessionToken = this.api.currentTimestamp();
                // Scale "1" is shown as F, so it sends 0. Any other value, which is shown as C,
                // sends 1.
                if (this.thermostat.tempScale.equals("1")) {
                    this.tempUnit = 0;
                }
                else {
                    this.tempUnit = 1;
                }
                // A reply other than okResponse ends the app in the else branch, as it does for
                // the setpoint requests.
                if (this.api.setThermostatTemperatureScale(this.sessionToken, this.thermostat.model, this.thermostat.id, this.tempUnit).equals(AppGlobals.okResponse)) {
                    final CommandTask postCommand = new CommandTask(this.sessionToken);
                    postCommand.execute(new String[0]);
                    final Timer timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            if (AppGlobals.commandStatus == 1) {
                                timer.cancel();
                                try {
                                    // The runnable writes tempScale and calls recreate together on
                                    // the UI thread, so onCreate reads the new scale.
                                    Thermostats.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The screen is rebuilt so the F and C labels and the
                                            // values, which the panel's thermostat event converts,
                                            // show the new scale.
                                            Thermostats.this.thermostat.tempScale = "" + Thermostats.this.tempUnit;
                                            Thermostats.this.recreate();
                                        }
                                    });
                                    // Cleared on the timer thread right after posting, possibly
                                    // before the posted runnable has run. The runnable does not
                                    // read commandStatus.
                                    AppGlobals.commandStatus = 0;
                                }
                                catch (Exception e) {
                                    Thermostats.this.sessionManager.reset();
                                    final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("EXIT", true);
                                    Thermostats.this.startActivity(intent);
                                    System.exit(0);
                                }
                            }
                            else if (AppGlobals.commandStatus == 2) {
                                AppGlobals.commandStatus = 0;
                                timer.cancel();
                            }
                            else {
                                ++Thermostats.this.timeoutCounter;
                                if (Thermostats.this.timeoutCounter == AppGlobals.maxTimeouts) {
                                    Thermostats.this.timeoutCounter = 0;
                                    timer.cancel();
                                    AppGlobals.pollingState = 0;
                                    AppGlobals.lastStatus = 3;
                                }
                            }
                        }
                    }, 300L, 300L);
                }
                else {
                    this.sessionManager.reset();
                    final Intent intent = new Intent(this, SplashScreen_Keyfob.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    this.startActivity(intent);
                    System.exit(0);
                }
            }
        }
        else {
            Toast.makeText(this, "Operation cannot be performed since the selected thermostat is offline.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Left empty, so the back key does nothing and the default finish never happens. The close
     * button and the arrows are the only ways off this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Returns the mode options this thermostat's model supports, in menu order.
     */
    private ArmOption[] supportedOptions() {
        // Model names are compared without regard to case, so "ct100" gets off, heat, cool and
        // auto, and any model other than CT32 and CT100 gets off, heat and cool only. The array
        // holds the option fields as they are at call time, so after a mode change it must be
        // called only after those fields have been given their new objects.
        if (this.thermostat.model.equalsIgnoreCase("CT32")) {
            return new ArmOption[] { this.offMode, this.heatMode, this.coolMode, this.autoMode, this.saveEnergyMode };
        }
        if (this.thermostat.model.equalsIgnoreCase("CT100")) {
            return new ArmOption[] { this.offMode, this.heatMode, this.coolMode, this.autoMode };
        }
        return new ArmOption[] { this.offMode, this.heatMode, this.coolMode };
    }

    /**
     * Builds the screen for the thermostat at the ComingFrom index and wires each control. The try
     * block covers the lookup and every step that needs the ThermostatInfo. It catches only
     * IndexOutOfBoundsException, which shows a dialog leading back to a home screen. The fan
     * listener is set after the try block, so it is attached even then.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.remote_thermostats);
        final RelativeLayout thermostatbg = (RelativeLayout)this.findViewById(R.id.settings_back);
        thermostatbg.setBackgroundResource(AppGlobals.backgroundResource);
        // getExtras() must not be null, so every launch of this activity has to carry an extra. A
        // Bundle without the ComingFrom key gives 0, the first thermostat.
        this.thermostatIndex = this.getIntent().getExtras().getInt("ComingFrom");
        // Set before the try block, so it still points at this screen when the thermostat lookup
        // fails.
        AppGlobals.currentActivity = this;
        this.modeGroup = new ArmDisarmMenu(this, 1);
        try {
            // Set before the list lookup, so it holds the requested index even if the lookup
            // throws.
            AppGlobals.currentThermostat = this.thermostatIndex;
            this.leftButton = (Button)this.findViewById(R.id.btn_left);
            this.rightButton = (Button)this.findViewById(R.id.btn_right);
            this.upButton = (Button)this.findViewById(R.id.btn_up);
            this.downButton = (Button)this.findViewById(R.id.btn_down);
            this.modeButton = (Button)this.findViewById(R.id.btnMode);
            this.statusIcon = (ImageView)this.findViewById(R.id.thermostat_status);
            this.temperatureValue = (TextView)this.findViewById(R.id.temparature_value);
            this.thermostatName = (TextView)this.findViewById(R.id.thermostat_name);
            this.temperatureUnit = (TextView)this.findViewById(R.id.temparature_unit);
            this.modeLabel = (TextView)this.findViewById(R.id.temparature_mode);
            this.setpointValue = (TextView)this.findViewById(R.id.mode_value);
            this.setpointType = (TextView)this.findViewById(R.id.set_temp_type);
            this.setpointDegree = (TextView)this.findViewById(R.id.set_temp_type_degree);
            this.thermostatIcon = (ImageView)this.findViewById(R.id.thermostat_icon);
            this.fanIcon = (ImageView)this.findViewById(R.id.fan);
            this.fanStatusText = (TextView)this.findViewById(R.id.fan_on);
            // Throws IndexOutOfBoundsException when the index is negative or not below the list
            // size, for example index 3 in a list of 3. That is the only exception the catch at
            // the end handles.
            this.thermostat = AppGlobals.thermostatList.get(this.thermostatIndex);
            DebugLog.logInfo("Thermostat Association", "Thermostat cool" + this.thermostat.coolSetpoint);
            DebugLog.logInfo("Thermostat Association", "Thermostat heat" + this.thermostat.capability);
            DebugLog.logInfo("thermostatFanMode", "thermostatFanMode" + this.thermostat.fanMode);
            // Fan mode "0" is shown as AUTO and "1" as ON, and any other value keeps the layout's
            // text. The fan listener picks what to send from this text, so the two mappings must
            // stay in step.
            if (this.thermostat.fanMode.equals("0")) {
                ((TextView)this.findViewById(R.id.fan_on)).setText("AUTO");
            }
            else if (this.thermostat.fanMode.equals("1")) {
                ((TextView)this.findViewById(R.id.fan_on)).setText("ON");
            }
            // Only a thermostat whose capability is "0" is polled when the screen opens.
            // thermostatPolled stays true across the recreate after a scale change, so the poll
            // runs once for each arrival at this index, until an arrow press or a thermostat with
            // another capability clears the flag.
            if (this.thermostat.capability.equalsIgnoreCase("0")) {
                if (!AppGlobals.thermostatPolled) {
                    AppGlobals.thermostatPolled = true;
                    this.sessionToken = this.api.currentTimestamp();
                    // A refused status request ends the app in the same way as a refused command.
                    if (this.api.requestThermostatStatus(this.sessionToken, this.thermostat.model, this.thermostat.id).equals(AppGlobals.okResponse)) {
                        // PollTask shows its own progress dialog and sets AppGlobals.pollStatus
                        // from the reply. The timer below only stops waiting and changes no view.
                        final PollTask poller = new PollTask(this.sessionToken);
                        poller.execute(new String[0]);
                        final Timer timer = new Timer();
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                // Status 1 stops the timer. Status 2 clears the status and stops
                                // the timer, and any other value counts toward maxTimeouts.
                                if (AppGlobals.pollStatus == 1) {
                                    // Once cancelled at status 1, the check below is false, so
                                    // pollStatus stays 1 until the next PollTask's onPreExecute
                                    // clears it.
                                    timer.cancel();
                                }
                                if (AppGlobals.pollStatus != 1) {
                                    if (AppGlobals.pollStatus == 2) {
                                        AppGlobals.pollStatus = 0;
                                        timer.cancel();
                                    }
                                    else {
                                        ++Thermostats.this.timeoutCounter;
                                        // Shares timeoutCounter with the command waits, and on
                                        // reaching maxTimeouts sets the same pollingState 0 and
                                        // lastStatus 3.
                                        if (Thermostats.this.timeoutCounter == AppGlobals.maxTimeouts) {
                                            Thermostats.this.timeoutCounter = 0;
                                            timer.cancel();
                                            AppGlobals.pollingState = 0;
                                            AppGlobals.lastStatus = 3;
                                        }
                                    }
                                }
                            }
                        }, 300L, 300L);
                    }
                    else {
                        this.sessionManager.reset();
                        final Intent intent = new Intent(this, SplashScreen_Keyfob.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        this.startActivity(intent);
                        System.exit(0);
                    }
                }
            }
            else {
                AppGlobals.thermostatPolled = false;
            }
            if (this.thermostat.model.equals("CT20")) {
                this.thermostatIcon.setImageResource(R.drawable.ct30);
            }
            else {
                this.thermostatIcon.setImageResource(R.drawable.ct30);
            }
            // With a single thermostat there is nothing to switch to, so both arrows are hidden.
            if (AppGlobals.thermostatCount == 1) {
                this.leftButton.setVisibility(View.GONE);
                this.rightButton.setVisibility(View.GONE);
            }
            this.thermostatName.setText(this.thermostat.name);
            // Status "0" shows the green icon. "1" marks the thermostat offline and disables the
            // arrows, mode button and reading. "2" shows the ash icon and disables the same views
            // but leaves isOffline false, so the fan icon, which is never disabled, still sends
            // requests.
            if (this.thermostat.status.equals("0")) {
                this.statusIcon.setImageResource(R.drawable.status_green);
            }
            else if (this.thermostat.status.equals("1")) {
                this.isOffline = true;
                this.statusIcon.setImageResource(R.drawable.status_orange);
                this.upButton.setEnabled(false);
                this.downButton.setEnabled(false);
                this.modeButton.setEnabled(false);
                this.temperatureValue.setEnabled(false);
            }
            else if (this.thermostat.status.equals("2")) {
                this.statusIcon.setImageResource(R.drawable.status_ash);
                this.upButton.setEnabled(false);
                this.downButton.setEnabled(false);
                this.modeButton.setEnabled(false);
                this.temperatureValue.setEnabled(false);
            }
            // The reading is shown as received, with no conversion between scales.
            this.temperatureValue.setText(this.thermostat.temperature);
            // A null tempScale leaves both unit labels as the layout defines them. Any non-null
            // value other than "1" shows C.
            if (this.thermostat.tempScale != null) {
                if (this.thermostat.tempScale.equals("1")) {
                    this.temperatureUnit.setText("F");
                    this.setpointType.setText("F");
                }
                else {
                    this.temperatureUnit.setText("C");
                    this.setpointType.setText("C");
                }
            }
            // Mode codes: "0" off, "1" heat, "2" cool, "3" auto, "4" and "5" save energy. Only
            // heat and cool show a setpoint and the arrows.
            if (this.thermostat.mode.equals("0")) {
                this.modeLabel.setText(AppGlobals.appContext.getString(R.string.off));
                this.setpointValue.setVisibility(View.GONE);
                this.setpointDegree.setVisibility(View.GONE);
                this.setpointType.setVisibility(View.GONE);
                this.upButton.setVisibility(View.GONE);
                this.downButton.setVisibility(View.GONE);
            }
            else if (this.thermostat.mode.equals("1")) {
                this.modeLabel.setText(AppGlobals.appContext.getString(R.string.heat_to));
                this.setpointValue.setVisibility(View.VISIBLE);
                this.setpointValue.setText(this.thermostat.heatSetpoint);
                this.setpointDegree.setVisibility(View.VISIBLE);
                this.setpointType.setVisibility(View.VISIBLE);
                this.upButton.setVisibility(View.VISIBLE);
                this.downButton.setVisibility(View.VISIBLE);
            }
            else if (this.thermostat.mode.equals("2")) {
                this.modeLabel.setText(AppGlobals.appContext.getString(R.string.cool_to));
                this.setpointValue.setVisibility(View.VISIBLE);
                this.setpointValue.setText(this.thermostat.coolSetpoint);
                this.setpointDegree.setVisibility(View.VISIBLE);
                this.setpointType.setVisibility(View.VISIBLE);
                this.upButton.setVisibility(View.VISIBLE);
                this.downButton.setVisibility(View.VISIBLE);
            }
            else if (this.thermostat.mode.equals("3")) {
                this.modeLabel.setText(AppGlobals.appContext.getString(R.string.auto));
                this.setpointValue.setVisibility(View.GONE);
                this.setpointDegree.setVisibility(View.GONE);
                this.setpointType.setVisibility(View.GONE);
                this.upButton.setVisibility(View.GONE);
                this.downButton.setVisibility(View.GONE);
            }
            else if (this.thermostat.mode.equals("5") || this.thermostat.mode.equals("4")) {
                this.modeLabel.setText("SAVE ENERGY");
                this.setpointValue.setVisibility(View.GONE);
                this.setpointDegree.setVisibility(View.GONE);
                this.setpointType.setVisibility(View.GONE);
                this.upButton.setVisibility(View.GONE);
                this.downButton.setVisibility(View.GONE);
            }
            DebugLog.logInfo("thermoObj.thermostatMode", "thermoObj.thermostatMode" + this.thermostat.mode);
            // Created on the UI thread, so the default constructor binds it to the main looper and
            // messages are handled there. It reads only AppGlobals.lastStatus, skips -1, and
            // stores the matching text in pollMessage.
            this.messageHandler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    if (AppGlobals.lastStatus != -1) {
                        Thermostats.this.pollMessage = ErrorMessages.getInstance().getErrorMessage(AppGlobals.lastStatus);
                    }
                }
            };
            // Each option gets the pressed drawable when it matches the current mode and the plain
            // one otherwise. The numbers 1 to 5 given here are the same values the menu listener
            // below tests in option.
            if (this.thermostat.mode.equals("0")) {
                this.offMode = new ArmOption(1, " OFF", this.getResources().getDrawable(R.drawable.push_pressed));
            }
            else {
                this.offMode = new ArmOption(1, " OFF", this.getResources().getDrawable(R.drawable.for_push));
            }
            if (this.thermostat.mode.equals("1")) {
                this.heatMode = new ArmOption(2, " HEAT", this.getResources().getDrawable(R.drawable.push_pressed));
            }
            else {
                this.heatMode = new ArmOption(2, " HEAT", this.getResources().getDrawable(R.drawable.for_push));
            }
            if (this.thermostat.mode.equals("2")) {
                this.coolMode = new ArmOption(3, " COOL", this.getResources().getDrawable(R.drawable.push_pressed));
            }
            else {
                this.coolMode = new ArmOption(3, " COOL", this.getResources().getDrawable(R.drawable.for_push));
            }
            if (this.thermostat.mode.equals("3")) {
                this.autoMode = new ArmOption(4, " AUTO", this.getResources().getDrawable(R.drawable.push_pressed));
            }
            else {
                this.autoMode = new ArmOption(4, " AUTO", this.getResources().getDrawable(R.drawable.for_push));
            }
            // Both energy-saving codes, "4" and "5", mark SAVE ENERGY as pressed.
            if (this.thermostat.mode.equals("4") || this.thermostat.mode.equals("5")) {
                this.saveEnergyMode = new ArmOption(5, " SAVE ENERGY", this.getResources().getDrawable(R.drawable.push_pressed));
            }
            else {
                this.saveEnergyMode = new ArmOption(5, " SAVE ENERGY", this.getResources().getDrawable(R.drawable.for_push));
            }
            // Each option this model supports is passed to setEnabled(false), and then the same
            // set is added to the menu in model order.
            for (ArmOption option : this.supportedOptions()) {
                option.setEnabled(false);
            }
            if (this.thermostat.capability.equalsIgnoreCase("0")) {}
            for (ArmOption option : this.supportedOptions()) {
                this.modeGroup.addOption(option);
            }
            // Maps menu choices to requests. 1 sends mode 0 (off), 2 sends 1 (heat), 3 sends 2
            // (cool) and 4 sends 3 (auto). 5 sends energy-saving code 4 or 5, depending on the
            // current mode. Choosing the mode the thermostat is already in sends nothing. The
            // model's option list limits which choices appear, but the listener itself handles all
            // five.
            final ArmDisarmMenu.ArmDisarmItemListener menuListener = new ArmDisarmMenu.ArmDisarmItemListener() {
                private String savedMode;
                
                @Override
                public void onItemSelected(final ArmDisarmMenu menu, final int index, final int option) {
                    if (!Thermostats.this.isOffline) {
                        if (Thermostats.this.thermostat != null) {
                            if (option == 1) {
                                if (!Thermostats.this.thermostat.mode.equals("0")) {
                                    // commandCode is set before the request and sent as the mode
                                    // value, here 0 for off.
                                    Thermostats.this.commandCode = 0;
                                    Thermostats.this.sessionToken = Thermostats.this.api.currentTimestamp();
                                    if (Thermostats.this.api.setThermostatMode(Thermostats.this.sessionToken, Thermostats.this.thermostat.model, Thermostats.this.thermostat.id, Thermostats.this.commandCode).equals(AppGlobals.okResponse)) {
                                        final CommandTask postCommand = new CommandTask(Thermostats.this.sessionToken);
                                        postCommand.execute(new String[0]);
                                        final Timer timer = new Timer();
                                        timer.scheduleAtFixedRate(new TimerTask() {
                                            @Override
                                            public void run() {
                                                // On confirmation the status is cleared first. Then
                                                // the shared ThermostatInfo mode becomes "0" and all
                                                // five options are rebuilt with only OFF pressed.
                                                // These steps, setOptions included, run on the timer
                                                // thread, and only the view changes are posted to
                                                // the UI thread.
                                                if (AppGlobals.commandStatus == 1) {
                                                    AppGlobals.commandStatus = 0;
                                                    timer.cancel();
                                                    Thermostats.this.thermostat.mode = "0";
                                                    Thermostats.this.offMode = new ArmOption(1, " OFF", Thermostats.this.getResources().getDrawable(R.drawable.push_pressed));
                                                    Thermostats.this.heatMode = new ArmOption(2, " HEAT", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.coolMode = new ArmOption(3, " COOL", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.autoMode = new ArmOption(4, " AUTO", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.saveEnergyMode = new ArmOption(5, " SAVE ENERGY", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    // Only the options the model supports are passed,
                                                    // as in onCreate.
                                                    Thermostats.this.modeGroup.setOptions(Thermostats.this.supportedOptions());
                                                    Thermostats.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // Off hides the setpoint, its degree sign and unit,
                                                                // and both arrows, as onCreate does for mode "0".
                                                                Thermostats.this.modeLabel.setText(AppGlobals.appContext.getString(R.string.off));
                                                                Thermostats.this.setpointValue.setVisibility(View.GONE);
                                                                Thermostats.this.setpointDegree.setVisibility(View.GONE);
                                                                Thermostats.this.setpointType.setVisibility(View.GONE);
                                                                Thermostats.this.upButton.setVisibility(View.GONE);
                                                                Thermostats.this.downButton.setVisibility(View.GONE);
                                                            }
                                                            catch (Exception e) {
                                                                Thermostats.this.sessionManager.reset();
                                                                final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                intent.putExtra("EXIT", true);
                                                                Thermostats.this.startActivity(intent);
                                                                System.exit(0);
                                                            }
                                                        }
                                                    });
                                                }
                                                else if (AppGlobals.commandStatus == 2) {
                                                    // When the panel refuses, the mode, menu and labels
                                                    // all keep their old state.
                                                    AppGlobals.commandStatus = 0;
                                                    timer.cancel();
                                                }
                                                else {
                                                    ++Thermostats.this.timeoutCounter;
                                                    if (Thermostats.this.timeoutCounter == AppGlobals.maxTimeouts) {
                                                        Thermostats.this.timeoutCounter = 0;
                                                        timer.cancel();
                                                        AppGlobals.pollingState = 0;
                                                        AppGlobals.lastStatus = 3;
                                                    }
                                                }
                                            }
                                        }, 300L, 300L);
                                    }
                                    else {
                                        // A refused mode request ends the app, as in the click
                                        // handlers.
                                        Thermostats.this.sessionManager.reset();
                                        final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("EXIT", true);
                                        Thermostats.this.startActivity(intent);
                                        System.exit(0);
                                    }
                                }
                            }
                            else if (option == 2) {
                                if (!Thermostats.this.thermostat.mode.equals("1")) {
                                    // Selecting HEAT sends mode 1, unless the mode is already "1".
                                    Thermostats.this.commandCode = 1;
                                    Thermostats.this.sessionToken = Thermostats.this.api.currentTimestamp();
                                    if (Thermostats.this.api.setThermostatMode(Thermostats.this.sessionToken, Thermostats.this.thermostat.model, Thermostats.this.thermostat.id, Thermostats.this.commandCode).equals(AppGlobals.okResponse)) {
                                        final CommandTask postCommand = new CommandTask(Thermostats.this.sessionToken);
                                        postCommand.execute(new String[0]);
                                        final Timer timer = new Timer();
                                        timer.scheduleAtFixedRate(new TimerTask() {
                                            @Override
                                            public void run() {
                                                if (AppGlobals.commandStatus == 1) {
                                                    AppGlobals.commandStatus = 0;
                                                    timer.cancel();
                                                    Thermostats.this.thermostat.mode = "1";
                                                    Thermostats.this.offMode = new ArmOption(1, " OFF", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.heatMode = new ArmOption(2, " HEAT", Thermostats.this.getResources().getDrawable(R.drawable.push_pressed));
                                                    Thermostats.this.coolMode = new ArmOption(3, " COOL", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.autoMode = new ArmOption(4, " AUTO", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.saveEnergyMode = new ArmOption(5, " SAVE ENERGY", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.modeGroup.setOptions(Thermostats.this.supportedOptions());
                                                    Thermostats.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                Thermostats.this.modeLabel.setText(AppGlobals.appContext.getString(R.string.heat_to));
                                                                Thermostats.this.setpointValue.setVisibility(View.VISIBLE);
                                                                // Shows heatSetpoint from ThermostatInfo, which
                                                                // holds the value last read or confirmed. From here
                                                                // the arrows step that value.
                                                                Thermostats.this.setpointValue.setText(Thermostats.this.thermostat.heatSetpoint);
                                                                Thermostats.this.setpointDegree.setVisibility(View.VISIBLE);
                                                                Thermostats.this.setpointType.setVisibility(View.VISIBLE);
                                                                Thermostats.this.upButton.setVisibility(View.VISIBLE);
                                                                Thermostats.this.downButton.setVisibility(View.VISIBLE);
                                                            }
                                                            catch (Exception e) {
                                                                Thermostats.this.sessionManager.reset();
                                                                final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                intent.putExtra("EXIT", true);
                                                                Thermostats.this.startActivity(intent);
                                                                System.exit(0);
                                                            }
                                                        }
                                                    });
                                                }
                                                else if (AppGlobals.commandStatus == 2) {
                                                    AppGlobals.commandStatus = 0;
                                                    timer.cancel();
                                                }
                                                else {
                                                    ++Thermostats.this.timeoutCounter;
                                                    if (Thermostats.this.timeoutCounter == AppGlobals.maxTimeouts) {
                                                        Thermostats.this.timeoutCounter = 0;
                                                        timer.cancel();
                                                        AppGlobals.pollingState = 0;
                                                        AppGlobals.lastStatus = 3;
                                                    }
                                                }
                                            }
                                        }, 300L, 300L);
                                    }
                                    else {
                                        Thermostats.this.sessionManager.reset();
                                        final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("EXIT", true);
                                        Thermostats.this.startActivity(intent);
                                        System.exit(0);
                                    }
                                }
                            }
                            else if (option == 3) {
                                if (!Thermostats.this.thermostat.mode.equals("2")) {
                                    // Selecting COOL sends mode 2, unless the mode is already "2".
                                    Thermostats.this.commandCode = 2;
                                    Thermostats.this.sessionToken = Thermostats.this.api.currentTimestamp();
                                    if (Thermostats.this.api.setThermostatMode(Thermostats.this.sessionToken, Thermostats.this.thermostat.model, Thermostats.this.thermostat.id, Thermostats.this.commandCode).equals(AppGlobals.okResponse)) {
                                        final CommandTask postCommand = new CommandTask(Thermostats.this.sessionToken);
                                        postCommand.execute(new String[0]);
                                        final Timer timer = new Timer();
                                        timer.scheduleAtFixedRate(new TimerTask() {
                                            @Override
                                            public void run() {
                                                if (AppGlobals.commandStatus == 1) {
                                                    AppGlobals.commandStatus = 0;
                                                    timer.cancel();
                                                    Thermostats.this.thermostat.mode = "2";
                                                    Thermostats.this.offMode = new ArmOption(1, " OFF", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.heatMode = new ArmOption(2, " HEAT", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.coolMode = new ArmOption(3, " COOL", Thermostats.this.getResources().getDrawable(R.drawable.push_pressed));
                                                    Thermostats.this.autoMode = new ArmOption(4, " AUTO", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.saveEnergyMode = new ArmOption(5, " SAVE ENERGY", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.modeGroup.setOptions(Thermostats.this.supportedOptions());
                                                    Thermostats.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                Thermostats.this.modeLabel.setText(AppGlobals.appContext.getString(R.string.cool_to));
                                                                Thermostats.this.setpointValue.setVisibility(View.VISIBLE);
                                                                // Shows coolSetpoint. Switching between heat and
                                                                // cool swaps which of the two stored setpoints the
                                                                // arrows step.
                                                                Thermostats.this.setpointValue.setText(Thermostats.this.thermostat.coolSetpoint);
                                                                Thermostats.this.setpointDegree.setVisibility(View.VISIBLE);
                                                                Thermostats.this.setpointType.setVisibility(View.VISIBLE);
                                                                Thermostats.this.upButton.setVisibility(View.VISIBLE);
                                                                Thermostats.this.downButton.setVisibility(View.VISIBLE);
                                                            }
                                                            catch (Exception e) {
                                                                Thermostats.this.sessionManager.reset();
                                                                final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                intent.putExtra("EXIT", true);
                                                                Thermostats.this.startActivity(intent);
                                                                System.exit(0);
                                                            }
                                                        }
                                                    });
                                                }
                                                else if (AppGlobals.commandStatus == 2) {
                                                    AppGlobals.commandStatus = 0;
                                                    timer.cancel();
                                                }
                                                else {
                                                    ++Thermostats.this.timeoutCounter;
                                                    if (Thermostats.this.timeoutCounter == AppGlobals.maxTimeouts) {
                                                        Thermostats.this.timeoutCounter = 0;
                                                        timer.cancel();
                                                        AppGlobals.pollingState = 0;
                                                        AppGlobals.lastStatus = 3;
                                                    }
                                                }
                                            }
                                        }, 300L, 300L);
                                    }
                                    else {
                                        Thermostats.this.sessionManager.reset();
                                        final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("EXIT", true);
                                        Thermostats.this.startActivity(intent);
                                        System.exit(0);
                                    }
                                }
                            }
                            else if (option == 4) {
                                if (!Thermostats.this.thermostat.mode.equals("3")) {
                                    // Selecting AUTO sends mode 3, unless the mode is already "3".
                                    Thermostats.this.commandCode = 3;
                                    Thermostats.this.sessionToken = Thermostats.this.api.currentTimestamp();
                                    if (Thermostats.this.api.setThermostatMode(Thermostats.this.sessionToken, Thermostats.this.thermostat.model, Thermostats.this.thermostat.id, Thermostats.this.commandCode).equals(AppGlobals.okResponse)) {
                                        final CommandTask postCommand = new CommandTask(Thermostats.this.sessionToken);
                                        postCommand.execute(new String[0]);
                                        final Timer timer = new Timer();
                                        timer.scheduleAtFixedRate(new TimerTask() {
                                            @Override
                                            public void run() {
                                                if (AppGlobals.commandStatus == 1) {
                                                    AppGlobals.commandStatus = 0;
                                                    timer.cancel();
                                                    Thermostats.this.thermostat.mode = "3";
                                                    // New ArmOption objects are made so the pressed
                                                    // drawable moves to AUTO.
                                                    Thermostats.this.offMode = new ArmOption(1, " OFF", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.heatMode = new ArmOption(2, " HEAT", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.coolMode = new ArmOption(3, " COOL", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.autoMode = new ArmOption(4, " AUTO", Thermostats.this.getResources().getDrawable(R.drawable.push_pressed));
                                                    Thermostats.this.saveEnergyMode = new ArmOption(5, " SAVE ENERGY", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                    Thermostats.this.modeGroup.setOptions(Thermostats.this.supportedOptions());
                                                    Thermostats.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                Thermostats.this.modeLabel.setText(AppGlobals.appContext.getString(R.string.auto));
                                                                // The setpoint value, degree sign, unit and arrows
                                                                // are hidden here.
                                                                Thermostats.this.setpointValue.setVisibility(View.GONE);
                                                                Thermostats.this.setpointDegree.setVisibility(View.GONE);
                                                                Thermostats.this.setpointType.setVisibility(View.GONE);
                                                                Thermostats.this.upButton.setVisibility(View.GONE);
                                                                Thermostats.this.downButton.setVisibility(View.GONE);
                                                            }
                                                            catch (Exception e) {
                                                                Thermostats.this.sessionManager.reset();
                                                                final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                intent.putExtra("EXIT", true);
                                                                Thermostats.this.startActivity(intent);
                                                                System.exit(0);
                                                            }
                                                        }
                                                    });
                                                }
                                                else if (AppGlobals.commandStatus == 2) {
                                                    AppGlobals.commandStatus = 0;
                                                    timer.cancel();
                                                }
                                                else {
                                                    ++Thermostats.this.timeoutCounter;
                                                    if (Thermostats.this.timeoutCounter == AppGlobals.maxTimeouts) {
                                                        Thermostats.this.timeoutCounter = 0;
                                                        timer.cancel();
                                                        AppGlobals.pollingState = 0;
                                                        AppGlobals.lastStatus = 3;
                                                    }
                                                }
                                            }
                                        }, 300L, 300L);
                                    }
                                    else {
                                        Thermostats.this.sessionManager.reset();
                                        final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("EXIT", true);
                                        Thermostats.this.startActivity(intent);
                                        System.exit(0);
                                    }
                                }
                            }
                            else if (option == 5 && !Thermostats.this.thermostat.mode.equals("4")) {
                                Thermostats.this.sessionToken = Thermostats.this.api.currentTimestamp();
                                // The label text is captured before the request. The success
                                // branch below reads the mode again rather than this field.
                                this.savedMode = Thermostats.this.modeLabel.getText().toString();
                                String response;
                                // Which energy-saving command is sent depends on the current
                                // mode. Unless it is heat ("1") or off ("0"), the cool variant
                                // with code 5 is sent; otherwise code 4 is sent.
                                if (!Thermostats.this.thermostat.mode.equals("1") && !Thermostats.this.thermostat.mode.equals("0")) {
                                    Thermostats.this.commandCode = 5;
                                    response = Thermostats.this.api.setThermostatCoolEnergySaving(Thermostats.this.sessionToken, Thermostats.this.thermostat.model, Thermostats.this.thermostat.id, Thermostats.this.commandCode);
                                }
                                else {
                                    Thermostats.this.commandCode = 4;
                                    response = Thermostats.this.api.setThermostatEnergySaving(Thermostats.this.sessionToken, Thermostats.this.thermostat.model, Thermostats.this.thermostat.id, Thermostats.this.commandCode);
                                }
                                // Both energy-saving requests share this reply check and a single
                                // wait.
                                if (response.equals(AppGlobals.okResponse)) {
                                    final CommandTask postCommand = new CommandTask(Thermostats.this.sessionToken);
                                    postCommand.execute(new String[0]);
                                    final Timer timer = new Timer();
                                    timer.scheduleAtFixedRate(new TimerTask() {
                                        @Override
                                        public void run() {
                                            if (AppGlobals.commandStatus == 1) {
                                                AppGlobals.commandStatus = 0;
                                                timer.cancel();
                                                // The same mode test runs again at confirmation to
                                                // pick "5" or "4". The mode must not change between
                                                // the request and the confirmation for the two to
                                                // agree.
                                                if (!Thermostats.this.thermostat.mode.equals("1") && !Thermostats.this.thermostat.mode.equals("0")) {
                                                    // Example: from cool ("2") or auto ("3") the mode
                                                    // becomes "5", and from off ("0") or heat ("1") it
                                                    // becomes "4".
                                                    Thermostats.this.thermostat.mode = "5";
                                                }
                                                else {
                                                    Thermostats.this.thermostat.mode = "4";
                                                }
                                                Thermostats.this.offMode = new ArmOption(1, " OFF", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                Thermostats.this.heatMode = new ArmOption(2, " HEAT", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                Thermostats.this.coolMode = new ArmOption(3, " COOL", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                Thermostats.this.autoMode = new ArmOption(4, " AUTO", Thermostats.this.getResources().getDrawable(R.drawable.for_push));
                                                Thermostats.this.saveEnergyMode = new ArmOption(5, " SAVE ENERGY", Thermostats.this.getResources().getDrawable(R.drawable.push_pressed));
                                                Thermostats.this.modeGroup.setOptions(Thermostats.this.supportedOptions());
                                                Thermostats.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // The label is a literal, as in onCreate, not a
                                                            // string resource.
                                                            Thermostats.this.modeLabel.setText("SAVE ENERGY");
                                                            Thermostats.this.setpointValue.setVisibility(View.GONE);
                                                            Thermostats.this.setpointDegree.setVisibility(View.GONE);
                                                            Thermostats.this.setpointType.setVisibility(View.GONE);
                                                            Thermostats.this.upButton.setVisibility(View.GONE);
                                                            Thermostats.this.downButton.setVisibility(View.GONE);
                                                        }
                                                        catch (Exception e) {
                                                            Thermostats.this.sessionManager.reset();
                                                            final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            intent.putExtra("EXIT", true);
                                                            Thermostats.this.startActivity(intent);
                                                            System.exit(0);
                                                        }
                                                    }
                                                });
                                            }
                                            else if (AppGlobals.commandStatus == 2) {
                                                AppGlobals.commandStatus = 0;
                                                timer.cancel();
                                            }
                                            else {
                                                // On timeout the mode and menu keep their old state,
                                                // and lastStatus becomes 3.
                                                ++Thermostats.this.timeoutCounter;
                                                if (Thermostats.this.timeoutCounter == AppGlobals.maxTimeouts) {
                                                    Thermostats.this.timeoutCounter = 0;
                                                    timer.cancel();
                                                    AppGlobals.pollingState = 0;
                                                    AppGlobals.lastStatus = 3;
                                                }
                                            }
                                        }
                                    }, 300L, 300L);
                                }
                                else {
                                    Thermostats.this.sessionManager.reset();
                                    final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("EXIT", true);
                                    Thermostats.this.startActivity(intent);
                                    System.exit(0);
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(Thermostats.this, "Operation cannot be performed since the selected thermostat is offline.", Toast.LENGTH_LONG).show();
                    }
                }
            };
            this.modeGroup.setItemListener(menuListener);
        }
        catch (IndexOutOfBoundsException e3) {
            e3.printStackTrace();
            // The listener passed to setButton finishes this activity before it starts the chosen
            // home screen.
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("AdvisorSync");
            alertDialog.setMessage("please Reopen thermostat screen.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    Thermostats.this.finish();
                    if (AppGlobals.thermostatCaller.equalsIgnoreCase("Keyfob")) {
                        if (AppGlobals.homeScreenType == 1) {
                            final Intent intent = new Intent(Thermostats.this, KeyfobHome.class);
                            intent.putExtra("ComingFrom", AppGlobals.comingFrom);
                            Thermostats.this.startActivity(intent);
                        }
                        else {
                            final Intent intent = new Intent(Thermostats.this, KeyfobHomeMixed.class);
                            intent.putExtra("ComingFrom", AppGlobals.comingFrom);
                            Thermostats.this.startActivity(intent);
                        }
                    }
                    else if (AppGlobals.homeScreenType == 1) {
                        final Intent intent = new Intent(Thermostats.this, RemoteHome.class);
                        intent.putExtra("ComingFrom", AppGlobals.comingFrom);
                        Thermostats.this.startActivity(intent);
                    }
                    else {
                        final Intent intent = new Intent(Thermostats.this, RemoteHomeMixed.class);
                        intent.putExtra("ComingFrom", AppGlobals.comingFrom);
                        Thermostats.this.startActivity(intent);
                    }
                }
            });
            alertDialog.show();
        }
        // Attached after the try block, so it is set even when the thermostat lookup failed.
        this.fanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!Thermostats.this.isOffline) {
                    Thermostats.this.sessionToken = Thermostats.this.api.currentTimestamp();
                    String command;
                    // The command depends on the shown text, not on thermostat.fanMode. "ON" sends
                    // "0", and anything else, including AUTO, sends "1".
                    if (Thermostats.this.fanStatusText.getText().toString().equalsIgnoreCase("ON")) {
                        command = Thermostats.this.api.setThermostatFanMode(Thermostats.this.sessionToken, Thermostats.this.thermostat.model, Thermostats.this.thermostat.id, "0");
                    }
                    else {
                        command = Thermostats.this.api.setThermostatFanMode(Thermostats.this.sessionToken, Thermostats.this.thermostat.model, Thermostats.this.thermostat.id, "1");
                    }
                    if (command.equals(AppGlobals.okResponse)) {
                        final CommandTask postCommand = new CommandTask(Thermostats.this.sessionToken);
                        postCommand.execute(new String[0]);
                        final Timer timer = new Timer();
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (AppGlobals.commandStatus == 1) {
                                    timer.cancel();
                                    try {
                                        Thermostats.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The text is read again at confirmation and flipped
                                                // the same way. thermostat.fanMode itself is not
                                                // updated, so a later onCreate shows the value
                                                // stored in ThermostatInfo.
                                                if (Thermostats.this.fanStatusText.getText().toString().equalsIgnoreCase("ON")) {
                                                    Thermostats.this.fanStatusText.setText("AUTO");
                                                }
                                                else {
                                                    Thermostats.this.fanStatusText.setText("ON");
                                                }
                                            }
                                        });
                                        AppGlobals.commandStatus = 0;
                                    }
                                    catch (Exception e) {
                                        Thermostats.this.sessionManager.reset();
                                        final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("EXIT", true);
                                        Thermostats.this.startActivity(intent);
                                        System.exit(0);
                                    }
                                }
                                else if (AppGlobals.commandStatus == 2) {
                                    AppGlobals.commandStatus = 0;
                                    timer.cancel();
                                }
                                else {
                                    ++Thermostats.this.timeoutCounter;
                                    if (Thermostats.this.timeoutCounter == AppGlobals.maxTimeouts) {
                                        Thermostats.this.timeoutCounter = 0;
                                        timer.cancel();
                                        AppGlobals.pollingState = 0;
                                        AppGlobals.lastStatus = 3;
                                    }
                                }
                            }
                        }, 300L, 300L);
                    }
                    else {
                        Thermostats.this.sessionManager.reset();
                        final Intent intent = new Intent(Thermostats.this, SplashScreen_Keyfob.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        Thermostats.this.startActivity(intent);
                        System.exit(0);
                    }
                }
                else {
                    Toast.makeText(Thermostats.this, "Operation cannot be performed since the selected thermostat is offline.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Closes a progress dialog that is still showing. modeGroup is dismissed only when such a
     * dialog was showing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            if (this.modeGroup != null) {
                this.modeGroup.dismiss();
            }
        }
    }

    /**
     * Same cleanup as onDestroy. The wait timers are not cancelled here, so they keep running and
     * can still post view updates to this activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            if (this.modeGroup != null) {
                this.modeGroup.dismiss();
            }
        }
    }

    /**
     * Waits for the panel's reply to one command. doInBackground only schedules a Timer and
     * returns null at once, so onPostExecute passes null to onSendResult, which ignores it. The
     * reply is handled later on the timer thread, once AppGlobals.pollResponse fills. Results
     * reach the activity only through AppGlobals.commandStatus and lastStatus.
     */
    private class CommandTask extends AsyncTask
    {
        /**
         * A separate timer for each task. It is cancelled when a reply is seen, on timeout, and
         * again in onSendResult. Timer.cancel may be called more than once, with no effect after
         * the first call.
         */
        Timer timer;
        private String token;
        private String result;
        
        /**
         * Each new task replaces the activity's progressDialog reference, so onPause and onDestroy
         * reach only the most recent dialog.
         */
        public CommandTask(final String token) {
            this.timer = new Timer();
            this.token = token;
            Thermostats.this.progressDialog = new ProgressDialog(Thermostats.this);
        }
        
        /**
         * Polls every 300 ms after a 300 ms delay. A pollResponse longer than 2 characters counts
         * as a reply. The timer is cancelled, the dialog and mode menu are dismissed, and the
         * reply goes to onSendResult on this timer thread. At maxTimeouts ticks only the dialog is
         * closed and no status is set, so the activity's own timer has to reach its timeout.
         */
        public String startSending(final String... params) {
            try {
                final TimerTask poller = new TimerTask() {
                    int ticks = 0;
                    
                    @Override
                    public void run() {
                        if (AppGlobals.pollResponse.length() > 2) {
                            CommandTask.this.timer.cancel();
                            if (Thermostats.this.progressDialog != null && Thermostats.this.progressDialog.isShowing()) {
                                Thermostats.this.progressDialog.dismiss();
                                if (Thermostats.this.modeGroup != null) {
                                    Thermostats.this.modeGroup.dismiss();
                                }
                            }
                            CommandTask.this.onSendResult(AppGlobals.pollResponse);
                        }
                        else {
                            ++this.ticks;
                            if (this.ticks == AppGlobals.maxTimeouts) {
                                this.ticks = 0;
                                CommandTask.this.timer.cancel();
                                if (Thermostats.this.progressDialog != null && Thermostats.this.progressDialog.isShowing()) {
                                    Thermostats.this.progressDialog.dismiss();
                                    if (Thermostats.this.modeGroup != null) {
                                        Thermostats.this.modeGroup.dismiss();
                                    }
                                }
                            }
                        }
                    }
                };
                this.timer.scheduleAtFixedRate(poller, 300L, 300L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
        
        /**
         * Clears pollResponse after parsing so the next wait does not see the same reply. Success
         * sets commandStatus 1 before parsing the result as an integer, so a non-numeric result
         * still counts as confirmed and only lastStatus falls back to 3. Failure sets
         * commandStatus 2 and lastStatus 2. Any other result leaves commandStatus at 0, and the
         * waiting timer runs until it times out.
         */
        public void onSendResult(final String pollResult) {
            if (pollResult != null) {
                this.timer.cancel();
                // The argument only guards the call. The text actually parsed is read again from
                // AppGlobals.pollResponse, together with this task's token and
                // AppGlobals.pollParam.
                this.result = Thermostats.this.api.parseThermostatChange(AppGlobals.pollResponse, this.token, AppGlobals.pollParam);
                AppGlobals.pollResponse = "";
                try {
                    if (this.result.equalsIgnoreCase(AppGlobals.successValue)) {
                        AppGlobals.commandStatus = 1;
                        AppGlobals.lastStatus = Integer.parseInt(this.result);
                    }
                    else if (this.result.equalsIgnoreCase(AppGlobals.failureValue)) {
                        AppGlobals.commandStatus = 2;
                        AppGlobals.lastStatus = 2;
                    }
                }
                catch (Exception ex) {
                    // Also reached when parseThermostatChange returns null, since equalsIgnoreCase
                    // is called on the result. In that case commandStatus is not changed.
                    ex.printStackTrace();
                    AppGlobals.lastStatus = 3;
                }
            }
        }
        
        /**
         * Each caller passes new String[0] to execute, so the varargs array really is a String[]
         * and the cast succeeds.
         */
        @Override
        public Object doInBackground(final Object[] params) {
            return this.startSending((String[]) params);
        }
        
        @Override
        public void onCancelled() {
        }
        
        @Override
        public void onPostExecute(final Object result) {
            // Receives the null that startSending returns, so this call does nothing.
            this.onSendResult((String)result);
        }
        
        /**
         * Runs on the UI thread before doInBackground. It clears commandStatus so a value left by
         * an earlier command is not taken as this one's answer, then shows a dialog that neither
         * the back key nor an outside touch can close.
         */
        @Override
        public void onPreExecute() {
            AppGlobals.commandStatus = 0;
            Thermostats.this.progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_req));
            Thermostats.this.progressDialog.setIndeterminate(true);
            Thermostats.this.progressDialog.setIndeterminateDrawable(Thermostats.this.getResources().getDrawable(R.drawable.rotate));
            Thermostats.this.progressDialog.setCancelable(false);
            Thermostats.this.progressDialog.setCanceledOnTouchOutside(false);
            Thermostats.this.progressDialog.show();
        }
    }
    
    /**
     * Waits for the reply to the status request sent from onCreate, by the same timer scheme as
     * CommandTask. It parses with parseResponseStatus and reports through AppGlobals.pollStatus.
     */
    private class PollTask extends AsyncTask
    {
        Timer timer;
        private String token;
        private String result;
        
        /**
         * Replaces the activity's progressDialog reference, as CommandTask does.
         */
        public PollTask(final String token) {
            this.timer = new Timer();
            this.token = token;
            Thermostats.this.progressDialog = new ProgressDialog(Thermostats.this);
        }
        
        public String startPolling(final String... params) {
            try {
                final TimerTask poller = new TimerTask() {
                    int ticks = 0;
                    
                    @Override
                    public void run() {
                        // Uses the same more-than-2-characters test as CommandTask on the same
                        // shared pollResponse.
                        if (AppGlobals.pollResponse.length() > 2) {
                            PollTask.this.timer.cancel();
                            if (Thermostats.this.progressDialog != null && Thermostats.this.progressDialog.isShowing()) {
                                Thermostats.this.progressDialog.dismiss();
                                if (Thermostats.this.modeGroup != null) {
                                    Thermostats.this.modeGroup.dismiss();
                                }
                            }
                            PollTask.this.onPollResult(AppGlobals.pollResponse);
                        }
                        else {
                            ++this.ticks;
                            // On timeout only the dialog is closed. pollStatus stays 0 until the
                            // onCreate timer reaches its own limit.
                            if (this.ticks == AppGlobals.maxTimeouts) {
                                this.ticks = 0;
                                PollTask.this.timer.cancel();
                                if (Thermostats.this.progressDialog != null && Thermostats.this.progressDialog.isShowing()) {
                                    Thermostats.this.progressDialog.dismiss();
                                    if (Thermostats.this.modeGroup != null) {
                                        Thermostats.this.modeGroup.dismiss();
                                    }
                                }
                            }
                        }
                    }
                };
                this.timer.scheduleAtFixedRate(poller, 300L, 300L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
        
        /**
         * A result equal to successValue sets pollStatus 1. Any other result, an empty one
         * included, sets pollStatus 2. lastStatus becomes 2 for an empty result and the parsed
         * number otherwise. A non-numeric result throws after pollStatus is set, so only
         * lastStatus falls back to 3. A null result throws at compareTo, which leaves pollStatus
         * unchanged.
         */
        public void onPollResult(final String pollResult) {
            if (pollResult != null) {
                this.timer.cancel();
                this.result = Thermostats.this.api.parseResponseStatus(AppGlobals.pollResponse, this.token, AppGlobals.pollParam);
                AppGlobals.pollResponse = "";
                try {
                    if (this.result.compareTo(AppGlobals.successValue) == 0) {
                        AppGlobals.pollStatus = 1;
                        AppGlobals.lastStatus = Integer.parseInt(this.result);
                    }
                    else {
                        AppGlobals.pollStatus = 2;
                        if (this.result.equals("")) {
                            AppGlobals.lastStatus = 2;
                        }
                        else {
                            AppGlobals.lastStatus = Integer.parseInt(this.result);
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    AppGlobals.lastStatus = 3;
                }
            }
        }
        
        @Override
        public Object doInBackground(final Object[] params) {
            return this.startPolling((String[]) params);
        }
        
        @Override
        public void onCancelled() {
            // Stops the polling timer if the task is cancelled, so it no longer reads
            // pollResponse.
            if (this.timer != null) {
                this.timer.cancel();
            }
        }
        
        @Override
        public void onPostExecute(final Object result) {
            this.onPollResult((String)result);
        }
        
        /**
         * Runs on the UI thread and clears pollStatus before the wait. Unlike CommandTask, this
         * dialog can be closed with the back key, though not by an outside touch. Closing it does
         * not stop either timer.
         */
        @Override
        public void onPreExecute() {
            AppGlobals.pollStatus = 0;
            Thermostats.this.progressDialog.setMessage("Polling thermostat.Please wait");
            Thermostats.this.progressDialog.setIndeterminate(false);
            Thermostats.this.progressDialog.setIndeterminateDrawable(Thermostats.this.getResources().getDrawable(R.drawable.rotate));
            Thermostats.this.progressDialog.setCancelable(true);
            Thermostats.this.progressDialog.setCanceledOnTouchOutside(false);
            Thermostats.this.progressDialog.show();
        }
    }
}
