/*
 * Collects a numeric PIN on an on-screen keypad and, based on the "ComingFrom" extra, sends a
 * login, arm, disarm or alarm-restore request through PanelXmlClient, or opens
 * KeyfobMultipartitionDisarm after a local PIN check. Each panel request is tagged with a
 * timestamp token. An AsyncTask subclass then schedules a 300 ms Timer that watches
 * AppGlobals.panelResponse for a reply carrying that token, parses its status and writes the
 * outcome into shared globals (loginState, armRequestState, errorCode). A second Timer, started by
 * btnContinue_Click, polls those globals at the same rate and moves to the next screen or gives up
 * after a tick limit. Error toasts reach the UI thread through messageHandler once a global error
 * code is set.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.SecurityKeypad_RemoteApp;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

public class SecurityKeypad_Keyfob
  extends ExitMenuActivity
{
  /**
   * Stays 0 on a fresh start and becomes 1 when the activity is rebuilt from a bundle written by
   * onSaveInstanceState.
   */
  protected int savedParam;
  /**
   * Value of the launching intent's "ComingFrom" extra. It decides which request Continue sends,
   * where Cancel goes, and which progress text is shown.
   */
  private String comingFrom = "";
  /**
   * Set by the PinSubmitTask constructor to the request origin. onPreExecute and
   * ExitCountdown.onTick read it to pick the disarming message.
   */
  public String armMode = "";

  /**
   * Created on the main thread in onCreate, so its messages are handled there. Timer threads set
   * AppGlobals.errorCode first and then send an empty message to get a toast.
   */
  private Handler messageHandler;
  /**
   * Last error text looked up by messageHandler from the global error code.
   */
  private String statusText = "";

  private Helper session = new Helper();
  private EditText passwordInput;
  private Button continueButton;
  private Button cancelButton;
  /**
   * Digits typed with the keypad buttons. Every change is copied into passwordInput, whose text is
   * what Continue actually reads.
   */
  private String pinEntered = "";
  private PanelXmlClient panelClient = PanelXmlClient.getInstance();
  /**
   * Counts 300 ms ticks without a final state. The login timer and the arm/disarm watch timers all
   * use this one field, and each resets it to 0 when its limit is hit.
   */
  private int waitCount = 0;
  /**
   * Comma-separated partition list sent with arm and disarm requests.
   */
  private String zoneList = "";
  /**
   * Snapshot of the field text taken on Continue. The login timer thread reads it later to store
   * the access code after a successful login.
   */
  private String pin = "";
  /**
   * Timestamp from panelClient.currentTimestamp(). It goes out with the request and is handed to
   * the task as panelId, which a reply must contain to be accepted.
   */
  private String sessionToken = "";
  /**
   * After formatRemaining this holds whole seconds within the current minute (0–59), not
   * milliseconds.
   */
  private long remainingMillis;
  private String displayText;
  /**
   * Shared by both tasks. Each task constructor replaces it with a new dialog, so it always refers
   * to the most recent request. onDestroy dismisses it if it is still showing.
   */
  public ProgressDialog progressDialog;
  public Timer timer;
  private TextView titleView;
  /**
   * Static so that finish() can cancel the arm watch task assigned in btnContinue_Click.
   */
  public static TimerTask pollTask;
  /**
   * Countdown created in onCreate from AppGlobals.exitTime. Its onTick rewrites the progress
   * dialog text.
   */
  public static ExitCountdown exitCountdown;
  private boolean armingShown = false;

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState)
  {
    // Marker read back in onCreate as savedParam, so a recreated instance can tell it came from
    // saved state.
    savedInstanceState.putInt("param", 1);
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Empty on purpose: the back key does nothing, so the screen is left only through Cancel,
   * Continue or a timer-driven finish.
   */
  @Override
  public void onBackPressed()
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.security_keypad);
    // Passing 0 for both animations switches off the enter/exit transition.
    overridePendingTransition(0, 0);
    RelativeLayout rl = (RelativeLayout) findViewById(R.id.settings_back);
    cancelButton = (Button) findViewById(R.id.btnCancel);
    rl.setBackgroundResource(AppGlobals.backgroundResource);

    Intent i = getIntent();

    if (savedInstanceState != null)
    {
      // getInt returns 0 when the key is absent, so savedParam is 1 only after onSaveInstanceState
      // ran.
      savedParam = savedInstanceState.getInt("param");
    }

    DebugLog.logInfo("","Globals.EXIT_TIME"+AppGlobals.exitTime);
    // exitTime is read as whole minutes. For example, "2" gives 2 × 60 × 1000 = 120000 ms. A
    // non-numeric value makes parseLong throw and stops onCreate.
    AppGlobals.millisUntilFinishedKeyfob=(Long.parseLong(AppGlobals.exitTime) * 1000 * 60);
    DebugLog.logInfo("","Globals.mmillisUntilFinished_keyfob"+AppGlobals.millisUntilFinishedKeyfob);
    // The interval of 1000 ms makes onTick run about once per second. Building the timer does not
    // start it; ticks begin only after start().
    exitCountdown = new ExitCountdown(AppGlobals.millisUntilFinishedKeyfob, 1000);

    continueButton = (Button) findViewById(R.id.btnContinue);
    passwordInput = (EditText) findViewById(R.id.password);

    // The password variation masks the digits in the field.
    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT |
    InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // Precondition: the intent must carry extras with a "ComingFrom" string. Without extras
    // getExtras() is null, and a missing key leaves comingFrom null, so the later equals calls
    // throw.
    comingFrom = i.getExtras().getString("ComingFrom");
    titleView = (TextView) findViewById(R.id.sec_title);

    if(    comingFrom.equals("Keyfob")
           || comingFrom.equals("LONG CLICK ON DISARM")
           || comingFrom.equals("ARMSTAY")
           || comingFrom.equals("ARMAWAY")
           || comingFrom.equals("ARMNIGHT")
           || comingFrom.equals("LONG CLICK ON MIXED DISARM")
           || comingFrom.equals("MIXED_ARMSTAY")
           || comingFrom.equals("MIXED_ARMAWAY")
           || comingFrom.equals("MIXED_ARMNIGHT")
           || comingFrom.equals("DISARM")
           || comingFrom.equals("MIXED_DISARM")
           || comingFrom.equals("PANIC_Single")
           || comingFrom.equals(AppGlobals.ALARM_SOURCE_PANIC)
           || comingFrom.equals(AppGlobals.ALARM_SOURCE_FIRE)
           || comingFrom.equals(AppGlobals.ALARM_SOURCE_MEDICAL)
           || comingFrom.equals(AppGlobals.ALARM_SOURCE_AUXILIARY)
           || comingFrom.equals(AppGlobals.ALARM_SOURCE_TAMPER)
           || comingFrom.equals(AppGlobals.ALARM_SOURCE_DURESS)
           || comingFrom.equals(AppGlobals.ALARM_SOURCE_CODE_TAMPER)
           || comingFrom.equals(AppGlobals.ALARM_SOURCE_WATER)
           || comingFrom.equals(AppGlobals.ALARM_SOURCE_GAS)
           || comingFrom.equals(AppGlobals.ALARM_SOURCE_ENTRY)
           || comingFrom.equals(AppGlobals.ALARM_SOURCE_EXIT)
           || comingFrom.equals(AppGlobals.ALARM_SOURCE_INTRUSION)
           || comingFrom.equals(AppGlobals.ALARM_SOURCE_SUPERVISION)
           || !comingFrom.equals(AppGlobals.ALARM_SOURCE_TECHNICAL) )
    {

    }

    // Each digit button forwards its own digit to appendDigit, which enforces the length limit.
    // The other nine buttons below work the same way.
    Button btn1 = (Button) findViewById(R.id.btn1);
    btn1.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        appendDigit(1);
      }
    });

    Button btn2 = (Button) findViewById(R.id.btn2);
    btn2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        appendDigit(2);
      }
    });

    Button btn3 = (Button) findViewById(R.id.btn3);
    btn3.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        appendDigit(3);
      }
    });

    Button btn4 = (Button) findViewById(R.id.btn4);
    btn4.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        appendDigit(4);
      }
    });

    Button btn5 = (Button) findViewById(R.id.btn5);
    btn5.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        appendDigit(5);
      }
    });

    Button btn6 = (Button) findViewById(R.id.btn6);
    btn6.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        appendDigit(6);
      }
    });

    Button btn7 = (Button) findViewById(R.id.btn7);
    btn7.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        appendDigit(7);
      }
    });

    Button btn8 = (Button) findViewById(R.id.btn8);
    btn8.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        appendDigit(8);
      }
    });

    Button btn9 = (Button) findViewById(R.id.btn9);
    btn9.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        appendDigit(9);
      }
    });

    Button btn0 = (Button) findViewById(R.id.btn0);
    btn0.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        appendDigit(0);
      }
    });

    Button clearBtn =(Button) findViewById(R.id.btnClear);
    clearBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Clears both the stored digits and the visible field, so the two stay in step.
        pinEntered = "";
        passwordInput.setText(pinEntered);
      }
    });

    // Publishes this instance as the app's current activity through the shared global.
    AppGlobals.currentActivity = this;
    messageHandler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        // -1 means no error to report. Any other code is turned into text by ErrorMessages and
        // shown as a long toast.
        if (AppGlobals.errorCode != -1)
        {
          statusText = ErrorMessages.getInstance().getErrorMessage(AppGlobals.errorCode);
          Toast.makeText(getApplicationContext(), statusText, Toast.LENGTH_LONG).show();
        }
      }
    };

    if(AppGlobals.keypadOption)
    {

    }
  }

  /**
   * Login reply watcher. doInBackground only schedules pollTimer and returns at once, so the wait
   * happens on the Timer thread. That thread calls handleResult, which sets AppGlobals.loginState
   * for the outer login timer in btnContinue_Click.
   */
  private class LoginTask
    extends AsyncTask
  {
    private String result = "";
    private PanelXmlClient panelClient  = PanelXmlClient.getInstance();

    Timer pollTimer = new Timer();
    private int pollCount = 0;
    private String panelId;

    /**
     * panelId is the session token sent with the login request. A new progress dialog is built
     * here, before execute() calls onPreExecute to show it.
     */
    public LoginTask(String panelId)
    {
      this.panelId = panelId;
      progressDialog = new ProgressDialog(SecurityKeypad_Keyfob.this);
    }

    /**
     * Schedules the polling task and returns null straight away. Results are delivered later from
     * the Timer thread, not through the AsyncTask return value.
     */
    protected String pollForResult(String... params)
    {
      try
      {
        TimerTask checkSessionTask = new TimerTask()
        {
          public void run()
          {
            // A response of three or more characters that carries this request's token counts as
            // an answer. handleResult clears panelResponse back to "" so the same response is not
            // handled twice.
            if (AppGlobals.panelResponse.length() > 2 && AppGlobals.panelResponse.contains(panelId))
            {
              // The timer is cancelled before the reply is handled, so a later tick cannot hand
              // the same reply over again.
              pollTimer.cancel();
              if (progressDialog.isShowing())
              {
                progressDialog.dismiss();
              }

              handleResult(AppGlobals.panelResponse);
            }
            else
            {
              // Each miss counts one tick. Because the check is an equality test, polling stops
              // exactly when pollCount reaches the limit; for example, a limit of 100 ticks gives
              // about 30 s.
              pollCount++;

              if (pollCount == AppGlobals.MAX_POLL_ATTEMPTS)
              {
                // On this timeout only the dialog is dismissed. loginState is left as it was, so
                // the outer timer's own counter decides what happens next.
                if (progressDialog != null && progressDialog.isShowing())
                {
                  progressDialog.dismiss();
                }

                pollTimer.cancel();
              }
            }
          }
        };

        // First check after 300 ms, then every 300 ms at a fixed rate, on the Timer's own
        // background thread.
        pollTimer.scheduleAtFixedRate(checkSessionTask, 300L, 300L);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      // Because this returns null, onPostExecute passes null to handleResult, which ignores it.
      return null;
    }

    /**
     * Maps the parsed status onto AppGlobals.loginState: 1 means success, 2 means failure, and a
     * locked status leaves it unchanged. The outer login timer reacts to the first two values.
     */
    protected void handleResult(String result)
    {
      if (result != null)
      {
        pollTimer.cancel();
        // Parses the global response instead of the argument. When called from the poll timer,
        // both hold the same text.
        this.result = panelClient.parseResponseStatus(AppGlobals.panelResponse,panelId, AppGlobals.responseKey);
        // Resetting the shared response to "" keeps this reply from matching a later poll.
        AppGlobals.panelResponse = "";

        try
        {
          if (this.result.compareTo(AppGlobals.RESULT_SUCCESS) == 0)
          {
            // loginState 1 is the signal the login timer in btnContinue_Click waits for.
            // Integer.parseInt needs a numeric status; a non-numeric one ends in the catch block
            // with error code 3.
            AppGlobals.loginState = 1;
            AppGlobals.errorCode = Integer.parseInt(this.result);
          }
          else if (this.result.equalsIgnoreCase(AppGlobals.RESULT_LOCKED))
          {
            // A locked status does not change loginState, so the outer timer keeps waiting. Only
            // the dialog text changes and the entered PIN is cleared on the UI thread.
            runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                progressDialog.setMessage(AppGlobals.appContext.getString(R.string.Accesstosystemlocked));
                pinEntered="";
                passwordInput.setText("");
              }
            });
          }
          else
          {
            // loginState 2 makes the outer login timer reset it to 0 and stop polling.
            AppGlobals.loginState = 2;

            if (this.result.equals(""))
            {
              // An empty parsed status gets the fixed error code 2; any other status is used as
              // the error code.
              AppGlobals.errorCode = 2;
              messageHandler.sendEmptyMessage(0);
            }
            else
            {
              // UI changes go through runOnUiThread because this method runs on the Timer thread.
              runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                {
                  progressDialog.dismiss();
                  Toast.makeText(SecurityKeypad_Keyfob.this, "Invalid_Pin", Toast.LENGTH_LONG).show();
                  pinEntered="";
                  passwordInput.setText("");
                }
              });
              AppGlobals.errorCode = Integer.parseInt(this.result);
              messageHandler.sendEmptyMessage(0);
            }
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          // Any exception in the status handling, including a non-numeric status in parseInt, is
          // reported as error code 3.
          AppGlobals.errorCode = 3;
          messageHandler.sendEmptyMessage(0);
        }
      }
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
      // The varargs array is passed through unchanged; callers execute with an empty String array.
      return pollForResult((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      handleResult((String) result);
    }

    @Override
    protected void onPreExecute()
    {
      // Runs on the calling thread inside execute(), so the dialog is already on screen before the
      // outer timer starts.
      progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending__login_req));
      progressDialog.setIndeterminate(true);
      progressDialog.setIndeterminateDrawable(getResources().
      getDrawable(R.drawable.rotate));
      // Neither the back key nor a touch outside can close the dialog; only the code paths that
      // call dismiss do.
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();
    }
  }

  /**
   * Arm/disarm reply watcher. It uses the same polling scheme as LoginTask but writes
   * AppGlobals.armRequestState. 1 means success, 10 an alarm result, 11 a fault result and 2 any
   * other status; the watch timers in btnContinue_Click act on these values.
   */
  private class PinSubmitTask extends AsyncTask
  {
    private String result;
    private String code = "";
    Timer pollTimer = new Timer();
    private int pollCount = 0;
    private String panelId;

    /**
     * Copies armMode into the activity field so the dialog text chosen in onPreExecute and
     * ExitCountdown.onTick matches the request.
     */
    public PinSubmitTask(String panelId, String armMode)
    {
      this.panelId = panelId;
      SecurityKeypad_Keyfob.this.armMode = armMode;
      progressDialog = new ProgressDialog(SecurityKeypad_Keyfob.this);
    }

    /**
     * Schedules the 300 ms polling task and returns null at once. When the attempt limit is hit,
     * this task only stops polling; the activity's watch timer handles its own timeout.
     */
    public String pollForResult(String... params)
    {
      try
      {
        TimerTask checkSessionTask = new TimerTask()
        {
          public void run()
          {
            // wait for a panel response that carries this request's id
            if (AppGlobals.panelResponse.length() > 2 && AppGlobals.panelResponse.contains(panelId))
            {
              // Only a response that contains this request's token is accepted. A response for
              // another request is left in panelResponse and counts toward the attempt limit like
              // no response.
              pollTimer.cancel();
              handleResult(AppGlobals.panelResponse);
            }
            else
            {
              // Equality check against the limit. Once the timer is cancelled, no further
              // increments occur.
              pollCount++;

              if (pollCount == AppGlobals.MAX_POLL_ATTEMPTS)
              {
                pollTimer.cancel();
              }
            }
          }
        };

        // Same cadence as the activity's watch timer: first check at 300 ms, then every 300 ms.
        pollTimer.scheduleAtFixedRate(checkSessionTask, 300L, 300L);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      return null;
    }

    /**
     * Parses the reply status and publishes the outcome through armRequestState, errorCode and,
     * for alarm or fault results, protestStatus.
     */
    public void handleResult(String result)
    {
      if (result != null)
      {
        pollTimer.cancel();
        // Keeps the raw reply so that parseEvents can read the event data from the same response.
        this.code = result;
        this.result = panelClient.parseResponseStatus(result,panelId, AppGlobals.responseKey );
        // Clears the shared response so the reply cannot be matched again.
        AppGlobals.panelResponse = "";

        try
        {
          if (this.result.compareTo(AppGlobals.RESULT_SUCCESS) == 0)
          {
            AppGlobals.armRequestState = 1;
            AppGlobals.errorCode = Integer.parseInt(this.result);
            // The previous mode is saved before currentArmMode is overwritten with this request's
            // origin, so both values are available afterwards.
            AppGlobals.previousArmMode = AppGlobals.currentArmMode;

            AppGlobals.currentArmMode = armMode;
          }
          else if (this.result.compareTo(AppGlobals.RESULT_ALARM_1) == 0
          || this.result.compareTo(AppGlobals.RESULT_ALARM_2) == 0)
          {
            // Both alarm statuses parse the reply's events and store the status for the protest
            // screen. State 10 tells the watch timer to open KeyfobProtest or AlrmAcknowledged.
            panelClient.parseEvents(this.code,panelId, AppGlobals.responseKey );
            AppGlobals.protestStatus = this.result;
            AppGlobals.armRequestState = 10;
            AppGlobals.errorCode = Integer.parseInt(this.result);
          }
          else if (this.result.compareTo(AppGlobals.RESULT_FAULT) == 0)
          {
            // A fault status follows the alarm path but sets state 11. Only the alarm-restore
            // watch timer in btnContinue_Click has a branch for 11.
            panelClient.parseEvents(this.code,panelId, AppGlobals.responseKey );
            AppGlobals.protestStatus = this.result;
            AppGlobals.armRequestState = 11;
            AppGlobals.errorCode = Integer.parseInt(this.result);
          }
          else
          {
            // State 2 sends the watch timers back to a home screen, or simply finishes on the
            // alarm-restore path.
            AppGlobals.armRequestState = 2;

            if (this.result.equals(""))
            {
              AppGlobals.errorCode = 2;
              messageHandler.sendEmptyMessage(0);
            }
            else
            {
              AppGlobals.errorCode = Integer.parseInt(this.result);
              messageHandler.sendEmptyMessage(0);
            }
          }

          if(this.result.equals("1"))
          {
            AppGlobals.errorCode = Integer.parseInt(this.result);
            messageHandler.sendEmptyMessage(0);
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          // Exceptions such as a non-numeric status in parseInt are reported as error code 3
          // through messageHandler.
          AppGlobals.errorCode = 3;
          messageHandler.sendEmptyMessage(0);
        }
      }
    }

    @Override
    public Object doInBackground(Object[] params)
    {
      return pollForResult((String[]) params);
    }

    @Override
    public void onPostExecute(Object result)
    {
      // Receives the null returned by pollForResult, so the null check in handleResult makes this
      // a no-op.
      handleResult((String) result);
    }

    @Override
    public void onPreExecute()
    {
      // Runs synchronously inside execute(), before the caller creates its watch timer, so the
      // timer never sees the state left by an earlier request.
      AppGlobals.armRequestState =0;
      // Dialog text priority: a disarm mode wins first, then an alarm-source origin (restore
      // text), and otherwise the arming text.
      if ((SecurityKeypad_Keyfob.this.armMode.equals("DISARM") ) ||
          ( SecurityKeypad_Keyfob.this.armMode.equals("MIXED_DISARM")))
      {
        progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_disarming));
      }
      else if(SecurityKeypad_Keyfob.this.comingFrom.equals(AppGlobals.ALARM_SOURCE_PANIC)
              || SecurityKeypad_Keyfob.this.comingFrom.equals(AppGlobals.ALARM_SOURCE_MEDICAL)
              || SecurityKeypad_Keyfob.this.comingFrom.equals(AppGlobals.ALARM_SOURCE_CODE_TAMPER)
              || SecurityKeypad_Keyfob.this.comingFrom.equals(AppGlobals.ALARM_SOURCE_AUXILIARY)
              || SecurityKeypad_Keyfob.this.comingFrom.equals(AppGlobals.ALARM_SOURCE_TAMPER)
              || SecurityKeypad_Keyfob.this.comingFrom.equals(AppGlobals.ALARM_SOURCE_WATER)
              || SecurityKeypad_Keyfob.this.comingFrom.equals(AppGlobals.ALARM_SOURCE_DURESS)
              || SecurityKeypad_Keyfob.this.comingFrom.equals(AppGlobals.ALARM_SOURCE_GAS)
              || SecurityKeypad_Keyfob.this.comingFrom.equals(AppGlobals.ALARM_SOURCE_EXIT)
              || SecurityKeypad_Keyfob.this.comingFrom.equals(AppGlobals.ALARM_SOURCE_INTRUSION)
              || SecurityKeypad_Keyfob.this.comingFrom.equals(AppGlobals.ALARM_SOURCE_SUPERVISION)
              || SecurityKeypad_Keyfob.this.comingFrom.equals(AppGlobals.ALARM_SOURCE_TECHNICAL)
              || SecurityKeypad_Keyfob.this.comingFrom.equals(AppGlobals.ALARM_SOURCE_ENTRY)
              || SecurityKeypad_Keyfob.this.comingFrom.equals(AppGlobals.ALARM_SOURCE_FIRE)
              || SecurityKeypad_Keyfob.this.comingFrom.equals("PANIC_Single") )
      {
        progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_restore_alarm));
      }
      else
        progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_arming));

      progressDialog.setIndeterminate(true);
      progressDialog.setIndeterminateDrawable(getResources().
      getDrawable(R.drawable.rotate));
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();
    }

    @Override
    public void onCancelled()
    {
    }
  }

  /**
   * Appends the digit as decimal text until AppGlobals.MAX_PIN_LENGTH is reached. For example,
   * "12" plus 3 gives "123", and further presses at the limit are ignored.
   */
  public void appendDigit(int digit)
  {
    if (pinEntered.length() < AppGlobals.MAX_PIN_LENGTH)
    {
      pinEntered = pinEntered + digit;
      passwordInput.setText(pinEntered);
    }
  }

  /**
   * Leaves the keypad without sending anything. The "Keyfob" login origin exits the app, alarm
   * origins return to Alarm with the same origin, and every other origin returns to the home
   * screen that matches the partition count.
   */
  public void btnCancel_Click(View v)
  {
    if ( (comingFrom.equals("Keyfob")))
    {
      Helper s = new Helper();
      // The session is reset, then the splash screen is started with CLEAR_TOP and EXIT=true, and
      // System.exit(0) ends the process right after startActivity.
      s.reset();
      Intent i = new Intent(getApplicationContext(), SplashScreen_Keyfob.class);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      i.putExtra("EXIT", true);
      startActivity(i);
      System.exit(0);
    }
    else if((comingFrom.equals(AppGlobals.ALARM_SOURCE_PANIC)
              || comingFrom.equals(AppGlobals.ALARM_SOURCE_TAMPER)
              || comingFrom.equals(AppGlobals.ALARM_SOURCE_DURESS)
              || comingFrom.equals(AppGlobals.ALARM_SOURCE_GAS)
              || comingFrom.equals(AppGlobals.ALARM_SOURCE_ENTRY)
              || comingFrom.equals(AppGlobals.ALARM_SOURCE_EXIT)
              || comingFrom.equals(AppGlobals.ALARM_SOURCE_INTRUSION)
              || comingFrom.equals(AppGlobals.ALARM_SOURCE_WATER)
              || comingFrom.equals(AppGlobals.ALARM_SOURCE_SUPERVISION)
              || comingFrom.equals(AppGlobals.ALARM_SOURCE_TECHNICAL)
              || comingFrom.equals(AppGlobals.ALARM_SOURCE_CODE_TAMPER)
              || comingFrom.equals(AppGlobals.ALARM_SOURCE_MEDICAL)
              || comingFrom.equals(AppGlobals.ALARM_SOURCE_AUXILIARY)
              || comingFrom.equals(AppGlobals.ALARM_SOURCE_FIRE) ))
    {
      // The alarm origin is passed back so that Alarm can show the same alarm again.
      finish();
      Intent i = new Intent(this, Alarm.class);
      i.putExtra("ComingFrom",comingFrom);
      startActivity(i);
    }
    else if(comingFrom.equals("PANIC_Single"))
    {
      finish();
      Intent i = new Intent(this, Alarm.class);
      i.putExtra("ComingFrom","PANIC_Single");
      startActivity(i);
    }
    else
    {
      finish();

      // One partition uses KeyfobHome and more than one uses KeyfobHomeMixed; both receive the
      // current arm mode as "ComingFrom".
      if(AppGlobals.partitionCount == 1 )
      {
        Intent intent = new Intent(this, KeyfobHome.class);
        intent.putExtra("ComingFrom", AppGlobals.currentArmMode);
        startActivity(intent);
      }
      else
      {
        Intent intent = new Intent(this, KeyfobHomeMixed.class);
        intent.putExtra("ComingFrom", AppGlobals.currentArmMode);
        startActivity(intent);
      }
    }
  }

  /**
   * Validates the PIN, then branches on comingFrom. Login sends the PIN to the panel. Arm, disarm
   * and alarm-restore first check the PIN against AppGlobals.accessCode and then send a request.
   * Partition disarm only checks the PIN locally before opening the next screen.
   */
  public void btnContinue_Click(View v)
  {
    pin = passwordInput.getText().toString();

    // An empty PIN and the literal "0000" are both refused with their own toasts at the end of
    // this method. Any other non-empty text goes on to the origin checks.
    if (pin.length() > 0 && !pin.equalsIgnoreCase("0000"))
    {
      if (comingFrom.equals("Keyfob"))
      {
        // authenticate pin
        AppGlobals.loginState = 0;
        sessionToken = panelClient.currentTimestamp();
        String s = panelClient.requestLogin(pin, sessionToken);
        // Anything other than REQUEST_SENT is treated as a lost connection: the session is reset,
        // the splash screen is launched with EXIT=true, and the process ends.
        if (s.compareTo(AppGlobals.REQUEST_SENT) == 0)
        {
          // Must run before the timer below is created: execute() calls onPreExecute here, and
          // LoginTask is the only code that moves loginState to 1 or 2.
          new LoginTask(sessionToken).execute(new String[]{});
          final Timer timer = new Timer();

          // Login watch timer. It polls loginState every 300 ms on its own thread, navigates on
          // success, stops on failure, and counts ticks otherwise.
          TimerTask updateChecker = new TimerTask()
          {
            // Counts completed 60-tick rounds; it lives in this task instance only.
            private int cycleCount;
            public void run()
            {
              if (AppGlobals.loginState == 1)
              {
                timer.cancel();
                // The entered PIN becomes the access code used for the local checks in later arm
                // and disarm requests, and it is also saved through userSettings.
                AppGlobals.accessCode = pin;
                AppGlobals.userSettings.saveAccessCode(pin);
                AppGlobals.loggedInAccessCode = pin;

                // An empty current arm mode opens Keyfob_Home_Dummy. Otherwise the home screen is
                // chosen by partition count.
                if (AppGlobals.currentArmMode.equals(""))
                {
                  Intent intent =  new Intent(SecurityKeypad_Keyfob.this,Keyfob_Home_Dummy.class);
                  startActivity(intent);
                }
                else
                {
                  if (AppGlobals.partitionCount == 1)
                  {
                    Intent intent =  new Intent(SecurityKeypad_Keyfob.this,KeyfobHome.class);
                    intent.putExtra("ComingFrom",AppGlobals.currentArmMode);
                    startActivity(intent);
                  }
                  else
                  {
                    Intent intent =  new Intent(SecurityKeypad_Keyfob.this,KeyfobHomeMixed.class);
                    intent.putExtra("ComingFrom",AppGlobals.currentArmMode);
                    startActivity(intent);
                  }
                }
              }
              else if (AppGlobals.loginState == 2)
              {
                // A failed login stops this timer and resets the state, so the user can enter
                // another PIN.
                AppGlobals.loginState = 0;
                timer.cancel();
              }
              else
              {
                waitCount++;
                DebugLog.logInfo("SecurityKeypad_Keyfob","waitcount login:"+waitCount);
                // 60 ticks × 300 ms ≈ 18 s per round. Every third round (about 54 s) a service
                // reset request is sent, and the round counter starts again.
                if (waitCount == 60)
                {
                  waitCount = 0;
                  cycleCount++;
                  DebugLog.logInfo("SecurityKeypad_Keyfob","count:" + cycleCount);

                  if (cycleCount == 3)
                  {
                    panelClient.requestServiceReset(panelClient.currentTimestamp());
                    cycleCount = 0;
                  }

                  // When cancelLoginOnTimeout is set, each 18 s round without an answer stops the
                  // wait: Continue is re-enabled, the dialog closes and error code 3 is toasted.
                  // Without it, the timer keeps polling.
                  if(AppGlobals.cancelLoginOnTimeout)
                  {
                    timer.cancel();
                    runOnUiThread(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        continueButton.setEnabled(true);
                        if (progressDialog != null && progressDialog.isShowing())
                        {
                          progressDialog.dismiss();
                        }
                      }
                    });

                    AppGlobals.errorCode=3;
                    messageHandler.sendEmptyMessage(0);
                  }
                }
              }
            }
          };

          timer.scheduleAtFixedRate(updateChecker, 300L, 300L);
        }
        else
        {
          session.reset();
          Intent i = new Intent(this, SplashScreen_Keyfob.class);
          i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          i.putExtra("EXIT",true);
          startActivity(i);
          System.exit(0);
        }
      }

      else if ( comingFrom.equals(AppGlobals.ARM_REQUEST_STAY)
            || comingFrom.equals(AppGlobals.ARM_REQUEST_AWAY)
            || comingFrom.equals(AppGlobals.ARM_REQUEST_NIGHT) )
      {
        // Arm requests need the PIN to match the access code stored at login; a mismatch only
        // shows a toast and clears the field.
        if (pin.equals(AppGlobals.accessCode))
        {
          sessionToken = panelClient.currentTimestamp();
          // Arming uses the partitions currently selected elsewhere in the app.
          zoneList = AppGlobals.selectedPartitions;
          String s = panelClient.requestArmState(comingFrom,sessionToken, zoneList, pin);

          if (s.compareTo(AppGlobals.REQUEST_SENT) == 0)
          {
            // The token ties the task to this request, and comingFrom becomes the activity's
            // armMode.
            new PinSubmitTask(sessionToken, comingFrom).execute(new String[]{});
            final Timer watchTimer = new Timer();
            // Arm watch timer, stored in the static pollTask so finish() can cancel it. States: 1
            // goes to KeyfobHome with the requested mode, 10 to KeyfobProtest with the status, 2
            // back to KeyfobHome with the current mode. Any other state counts toward the timeout.
            pollTask = new TimerTask()
            {
              public void run()
              {
                if (AppGlobals.armRequestState == 1)
                {
                  watchTimer.cancel();
                  runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                    }
                  });

                  // finish() and startActivity are called from the Timer thread. The state is
                  // reset to 0 after navigation so the next request starts clean.
                  finish();
                  Intent i = new Intent(SecurityKeypad_Keyfob.this, KeyfobHome.class);
                  i.putExtra("ComingFrom", comingFrom);
                  startActivity(i);
                  AppGlobals.armRequestState = 0;
                }
                else if(AppGlobals.armRequestState == 10)
                {
                  AppGlobals.armRequestState = 0;
                  AppGlobals.armRequestState = 0;
                  watchTimer.cancel();
                  finish();
                  Intent intent = new Intent(SecurityKeypad_Keyfob.this, KeyfobProtest.class);
                  intent.putExtra("ComingFrom", comingFrom);
                  intent.putExtra("protestStatus", AppGlobals.protestStatus );
                  startActivity(intent);
                }
                else if(AppGlobals.armRequestState == 2)
                {
                  AppGlobals.armRequestState = 0;
                  watchTimer.cancel();
                  finish();
                  Intent intent = new Intent(SecurityKeypad_Keyfob.this, KeyfobHome.class);
                  intent.putExtra("ComingFrom", AppGlobals.currentArmMode);
                  startActivity(intent);
                }
                else
                {
                  // When the limit is reached, error code 3 is set without sending a handler
                  // message, and the user goes back to KeyfobHome with the current arm mode.
                  waitCount++;

                  if (waitCount == AppGlobals.MAX_POLL_ATTEMPTS)
                  {
                    waitCount = 0;
                    watchTimer.cancel();
                    AppGlobals.errorCode = 3;
                    finish();
                    Intent intent = new Intent(SecurityKeypad_Keyfob.this, KeyfobHome.class);
                    intent.putExtra("ComingFrom", AppGlobals.currentArmMode);
                    startActivity(intent);
                  }
                }
              }
            };

            watchTimer.scheduleAtFixedRate(pollTask,300L,300L);

          }
          else
          {
            session.reset();
            Intent i = new Intent(this, SplashScreen_Keyfob.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("EXIT",true);
            startActivity(i);
            System.exit(0);
          }
        }
        else
        {
          Toast.makeText(SecurityKeypad_Keyfob.this, "Invalid Pin.", Toast.LENGTH_LONG).show();
          pinEntered = "";
          passwordInput.setText(pinEntered);
        }
      }
      else if (comingFrom.equals(AppGlobals.DISARM_REQUEST))
      {
        // Disarm uses the same local PIN check and selected-partition list as arming, and sends
        // comingFrom as the request type.
        if (pin.equals(AppGlobals.accessCode))
        {
          sessionToken = panelClient.currentTimestamp();
          zoneList = AppGlobals.selectedPartitions;
          String s = panelClient.requestArmState(comingFrom,sessionToken, zoneList, pin);

          if (s.compareTo(AppGlobals.REQUEST_SENT) == 0)
          {
            new PinSubmitTask(sessionToken, comingFrom).execute(new String[]{});

            final Timer watchTimer = new Timer();

            // Disarm watch timer. It handles only states 1 and 2; every other value counts toward
            // the MAX_POLL_ATTEMPTS timeout, which returns to KeyfobHome with the current mode.
            TimerTask update = new TimerTask()
            {
              public void run()
              {
                if (AppGlobals.armRequestState == 1)
                {
                  watchTimer.cancel();
                  runOnUiThread(new Runnable()
                  {
                    public void run()
                    {
                    }
                  });
                  finish();
                  Intent i = new Intent(SecurityKeypad_Keyfob.this, KeyfobHome.class);
                  i.putExtra("ComingFrom", comingFrom);
                  startActivity(i);
                  AppGlobals.armRequestState = 0;
                }
                else if(AppGlobals.armRequestState == 2)
                {
                  AppGlobals.armRequestState = 0;
                  watchTimer.cancel();
                  finish();
                  Intent intent = new Intent(SecurityKeypad_Keyfob.this, KeyfobHome.class);
                  intent.putExtra("ComingFrom", AppGlobals.currentArmMode);
                  startActivity(intent);
                }
                else
                {
                  waitCount++;

                  if (waitCount == AppGlobals.MAX_POLL_ATTEMPTS)
                  {
                    waitCount = 0;
                    watchTimer.cancel();
                    AppGlobals.errorCode = 3;
                    finish();
                    Intent intent = new Intent(SecurityKeypad_Keyfob.this, KeyfobHome.class);
                    intent.putExtra("ComingFrom", AppGlobals.currentArmMode);
                    startActivity(intent);
                  }
                }
              }
            };

            watchTimer.scheduleAtFixedRate(update,300L,300L);

          }
          else
          {
            session.reset();
            Intent i = new Intent(this, SplashScreen_Keyfob.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("EXIT",true);
            startActivity(i);
            System.exit(0);
          }
        }
        else
        {
          Toast.makeText(SecurityKeypad_Keyfob.this, "Invalid Pin.", Toast.LENGTH_LONG).show();
          pinEntered = "";
          passwordInput.setText(pinEntered);
        }
      }
      else if ((comingFrom.equals(AppGlobals.ALARM_SOURCE_PANIC)
                || comingFrom.equals(AppGlobals.ALARM_SOURCE_MEDICAL)
                || comingFrom.equals(AppGlobals.ALARM_SOURCE_AUXILIARY))
                || comingFrom.equals(AppGlobals.ALARM_SOURCE_FIRE)
                || comingFrom.equals(AppGlobals.ALARM_SOURCE_TAMPER)
                || comingFrom.equals(AppGlobals.ALARM_SOURCE_DURESS)
                || comingFrom.equals(AppGlobals.ALARM_SOURCE_CODE_TAMPER)
                || comingFrom.equals(AppGlobals.ALARM_SOURCE_GAS)
                || comingFrom.equals(AppGlobals.ALARM_SOURCE_ENTRY)
                || comingFrom.equals(AppGlobals.ALARM_SOURCE_EXIT)
                || comingFrom.equals(AppGlobals.ALARM_SOURCE_WATER)
                || comingFrom.equals(AppGlobals.ALARM_SOURCE_AUXILIARY)
                || comingFrom.equals(AppGlobals.ALARM_SOURCE_INTRUSION)
                || comingFrom.equals(AppGlobals.ALARM_SOURCE_SUPERVISION)
                || comingFrom.equals(AppGlobals.ALARM_SOURCE_TECHNICAL)
                || comingFrom.equals("PANIC_Single") )
      {
        // Alarm restore: after the local PIN check, a disarm request is sent for either the
        // pending partition list or all partitions, and the outcome leads to AlrmAcknowledged.
        if (pin.equals(AppGlobals.accessCode))
        {
          sessionToken = panelClient.currentTimestamp();

          // A pending list is used once and then cleared, together with its flag, so the next
          // restore falls back to all partitions.
          if (AppGlobals.usePendingPartitions)
          {
            zoneList = AppGlobals.pendingPartitions;
            AppGlobals.pendingPartitions ="";
            AppGlobals.usePendingPartitions = false;
          }
          else
          {
            // Joins every partition number with a trailing comma, and the substring below drops
            // the last comma. For example, partitions 1 and 3 give "1,3," and then "1,3". At least
            // one partition is required; with none, substring(0, -1) throws.
            for (int i = 0; i < AppGlobals.partitionCount; i++)
            {
              zoneList = zoneList + AppGlobals.partitions[i].number + ",";
            }

            zoneList = zoneList.substring(0, zoneList.length() - 1);

            AppGlobals.pendingPartitions = "";
            AppGlobals.usePendingPartitions = false;
          }

          // Always sends DISARM_REQUEST, whatever alarm origin opened the keypad.
          String s = panelClient.requestArmState(AppGlobals.DISARM_REQUEST,sessionToken, zoneList, pin);

          if (s.compareTo(AppGlobals.REQUEST_SENT) == 0)
          {
            // comingFrom here is an alarm origin, so onPreExecute shows the restore-alarm text.
            new PinSubmitTask(sessionToken, comingFrom).execute(new String[]{});

            final Timer watchTimer = new Timer();

            TimerTask update = new TimerTask()
            {

              public void run()
              {
                // Success, alarm (10) and fault (11) all end on AlrmAcknowledged with the alarm
                // origin. States 10 and 11 first send confirmAlarms or confirmFaults with a fresh
                // timestamp.
                if (AppGlobals.armRequestState == 1)
                {
                  watchTimer.cancel();
                  finish();

                  if (AppGlobals.partitionCount == 1)
                  {}
                  else
                  {}

                  Intent intent = new Intent(SecurityKeypad_Keyfob.this,
                                  AlrmAcknowledged.class);
                  intent.putExtra("ComingFrom",
                                  comingFrom);
                  startActivity(intent);
                  AppGlobals.armRequestState = 0;
                }
                else if(AppGlobals.armRequestState == 10)
                {
                  panelClient.confirmAlarms(panelClient.currentTimestamp());
                  watchTimer.cancel();
                  finish();

                  if (AppGlobals.partitionCount == 1)
                  {}
                  else
                  {}

                  Intent intent = new Intent(SecurityKeypad_Keyfob.this,
                                  AlrmAcknowledged.class);
                  intent.putExtra("ComingFrom",
                                  comingFrom);
                  startActivity(intent);
                  AppGlobals.armRequestState = 0;
                }
                else if(AppGlobals.armRequestState == 11)
                {
                  panelClient.confirmFaults(panelClient.currentTimestamp());
                  watchTimer.cancel();
                  finish();

                  if(AppGlobals.partitionCount == 1)
                  {}
                  else
                  {}

                  Intent intent = new Intent(SecurityKeypad_Keyfob.this,
                                  AlrmAcknowledged.class);
                  intent.putExtra("ComingFrom",
                                  comingFrom);
                  startActivity(intent);
                  AppGlobals.armRequestState = 0;
                }
                else if(AppGlobals.armRequestState == 2)
                {
                  // State 2 only closes the keypad, without opening another screen.
                  AppGlobals.armRequestState = 0;
                  watchTimer.cancel();
                  finish();
                }
                else
                {
                  // After MAX_POLL_ATTEMPTS ticks, error code 3 is toasted through messageHandler
                  // and the keypad closes.
                  waitCount++;

                  if (waitCount == AppGlobals.MAX_POLL_ATTEMPTS)
                  {
                    waitCount = 0;
                    watchTimer.cancel();
                    AppGlobals.errorCode = 3;
                    messageHandler.sendEmptyMessage(0);
                    finish();
                  }
                }
              }
            };

            watchTimer.scheduleAtFixedRate(update,300L,300L);

          }
          else
          {
            session.reset();
            Intent i = new Intent(this, SplashScreen_Keyfob.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("EXIT",true);
            startActivity(i);
            System.exit(0);
          }
        }
        else
        {
          Toast.makeText(SecurityKeypad_Keyfob.this, "Invalid Pin.", Toast.LENGTH_LONG).show();
          pinEntered = "";
          passwordInput.setText(pinEntered);
        }
      }
      else if( comingFrom.equals(AppGlobals.PARTITION_DISARM_AWAY)
            || comingFrom.equals(AppGlobals.PARTITION_DISARM_DISARM)
            || comingFrom.equals(AppGlobals.PARTITION_DISARM_MIXED)
            || comingFrom.equals(AppGlobals.PARTITION_DISARM_NIGHT)
            || comingFrom.equals(AppGlobals.PARTITION_DISARM_STAY) )
      {
        // The partition-disarm origins do not contact the panel here. After a local PIN match,
        // KeyfobMultipartitionDisarm receives the same origin.
        if (pin.equals(AppGlobals.accessCode))
        {
          finish();

          Intent intent = new Intent(SecurityKeypad_Keyfob.this,
              KeyfobMultipartitionDisarm.class);
          intent.putExtra("ComingFrom", comingFrom);
          startActivity(intent);
        }
        else
        {
          Toast.makeText(SecurityKeypad_Keyfob.this, "Invalid Pin.", Toast.LENGTH_LONG).show();
          pinEntered = "";
          passwordInput.setText("");
        }
      }
    }
    else if (pin.length() == 0)
    {
      // The toast text comes from string resources through the application context.
      Toast.makeText(SecurityKeypad_Keyfob.this, AppGlobals.appContext.getString(R.string.toast_enter_panel_access_code), Toast.LENGTH_SHORT).show();
    }
    else if (pin.equalsIgnoreCase("0000"))
    {
      Toast.makeText(SecurityKeypad_Keyfob.this, AppGlobals.appContext.getString(R.string.toast_wrong_password),Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public synchronized void onResume()
  {
    super.onResume();
  }

  /**
   * Cleanup that applies however the screen ends: the dialog is dismissed, the RemoteApp keypad
   * countdown is cancelled and cleared, and keypadShowing is set back to false.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();

    if (progressDialog != null && progressDialog.isShowing())
    {
      progressDialog.dismiss();
    }

    // The countdown is a static field of SecurityKeypad_RemoteApp and is cleared here as well.
    if (SecurityKeypad_RemoteApp.countdown != null)
    {
      SecurityKeypad_RemoteApp.countdown.cancel();
      SecurityKeypad_RemoteApp.countdown = null;
    }
    AppGlobals.keypadShowing = false;
  }

  /**
   * Overridden so that every finish, including the calls from timer threads, also stops the static
   * arm watch task and the timer field, and resets the keyfob countdown value.
   */
  @Override
  public void finish()
  {
    super.finish();

    // Cancelling a TimerTask stops its future runs; the Timer that scheduled it is cancelled by
    // the task itself.
    if (pollTask != null)
    {
      pollTask.cancel();
    }

    if (timer != null)
    {
      timer.cancel();
    }

    // 3600 × 1000 = 3,600,000 ms, which is one hour.
    AppGlobals.millisUntilFinishedKeyfob = 3600 * 1000;
  }

  /**
   * Splits the milliseconds into seconds, minutes and hours, and returns the seconds within the
   * minute plus one, as text. For example, 125,400 ms is 125 s, which gives 5 s in the minute, so
   * the result is "6". For 59,999 ms it is 59 s, so "60".
   */
  public String formatRemaining(long millis)
  {
    displayText = "";
    remainingMillis = millis / 1000;

    long mins = remainingMillis / 60;
    long hours = mins / 60;
    remainingMillis = remainingMillis % 60;
    mins = mins % 60;
    hours = hours % 60;

    // The +1 makes the count run from 60 down to 1 instead of 59 down to 0.
    String strSecs = String.valueOf(remainingMillis+1);
    String strMins = String.valueOf(mins);
    String strHours = String.valueOf(hours);

    if (mins < 10)
    {
      strMins = "0" + mins;
    }

    if (hours < 10)
    {
      strHours = "0" + hours;
    }

    displayText = strHours + " : " + strMins + " : " + strSecs;
    displayText = strSecs;
    return displayText;
  }

  /**
   * CountDownTimer subclass that saves the remaining time in AppGlobals.millisUntilFinishedKeyfob
   * and puts the seconds into the progress dialog text on each tick.
   */
  public class ExitCountdown extends CountDownTimer {
    private String lastText;

    public ExitCountdown(long startTime, long interval) {
      super(startTime, interval);
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onTick(long millisUntilFinished) {
      // Storing the remaining time globally lets another instance read where the countdown
      // stopped; finish() sets the value back to one hour.
      AppGlobals.millisUntilFinishedKeyfob = millisUntilFinished;
      lastText = formatRemaining(millisUntilFinished);

      // Uses the same text priority as PinSubmitTask.onPreExecute: disarm mode first, then alarm
      // origins, and otherwise the arming text with the bold seconds in front.
      if (progressDialog != null )
      {
        if (armMode.equals("DISARM") || armMode.equals("MIXED_DISARM"))
        {
          progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_disarming));
        }
        else if (comingFrom.equals(AppGlobals.ALARM_SOURCE_PANIC)
            || comingFrom.equals(AppGlobals.ALARM_SOURCE_MEDICAL)
            || comingFrom.equals(AppGlobals.ALARM_SOURCE_CODE_TAMPER)
            || comingFrom.equals(AppGlobals.ALARM_SOURCE_AUXILIARY)
            || comingFrom.equals(AppGlobals.ALARM_SOURCE_TAMPER)
            || comingFrom.equals(AppGlobals.ALARM_SOURCE_WATER)
            || comingFrom.equals(AppGlobals.ALARM_SOURCE_DURESS)
            || comingFrom.equals(AppGlobals.ALARM_SOURCE_GAS)
            || comingFrom.equals(AppGlobals.ALARM_SOURCE_EXIT)
            || comingFrom.equals(AppGlobals.ALARM_SOURCE_INTRUSION)
            || comingFrom.equals(AppGlobals.ALARM_SOURCE_SUPERVISION)
            || comingFrom.equals(AppGlobals.ALARM_SOURCE_TECHNICAL)
            || comingFrom.equals(AppGlobals.ALARM_SOURCE_ENTRY)
            || comingFrom.equals(AppGlobals.ALARM_SOURCE_FIRE)
            || comingFrom.equals("PANIC_Single"))
        {
          progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_restore_alarm));
        }
        else if (!lastText.equalsIgnoreCase("0"))
        {
          // The seconds are wrapped in bold markup and joined into the arming text on a new line,
          // and armingShown records that this form was displayed.
          progressDialog.setMessage("\t" + Html.fromHtml("<b>" + lastText + "</b>") + "\n" + AppGlobals.appContext.getString(R.string.dialog_arming));
          armingShown = true;
        }
      }

      if (remainingMillis == 0)
      {
      }
    }
  }
}
