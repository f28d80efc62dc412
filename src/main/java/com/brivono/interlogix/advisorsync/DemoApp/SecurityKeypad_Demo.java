/*
 * Shows a PIN keypad that gates moves between demo screens. The launching screen passes a
 * ComingFrom key in the intent. onCreate uses that key to pick the title, btnCancel_Click uses it
 * to pick where Cancel goes, and btnContinue_Click uses it to pick the next screen and the
 * ComingFrom key handed on. The digit buttons build enteredPassword through appendDigit and copy
 * it into the password field, while checkPassword reads the field text and compares it with
 * DemoConstants. Next screens are started with request code 111, and a result of 111 coming back
 * makes this screen report 111 itself and close.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.DemoMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class SecurityKeypad_Demo extends DemoMenuActivity {

    /**
     * Title bar whose text is chosen from comingFrom in onCreate.
     */
    public TextView titleView;
    EditText passwordInput;
    /**
     * Key taken from the ComingFrom extra in onCreate. It is read again by both button handlers,
     * so it must stay set for the life of the screen.
     */
    public String comingFrom = "";
    /**
     * Digits tapped so far. appendDigit caps its length at DemoConstants.defaultPasscodeLength,
     * and both Clear and a failed Continue reset it to empty.
     */
    public String enteredPassword = "";
    /**
     * Copy of the field text taken by checkPassword on each call, kept after the call returns.
     */
    public String typedPassword = "";

    //Validates input from user
    public int checkPassword() {
        // Returns 1 for a match and 0 otherwise, so callers test for 1. It checks the field text,
        // not enteredPassword. The two agree as long as the field is written only by appendDigit
        // and Clear, which both copy the buffer into it.
        int isLoginValid = 0;
        typedPassword = passwordInput.getText().toString();
        // Length is tested before content, so a wrong-length entry gets its own toast. For
        // example, with a length setting of 4, entering 123 shows the too-short toast. A
        // four-digit entry that differs from defaultPasscode shows the wrong-password toast
        // instead.
        if (typedPassword.length() == DemoConstants.defaultPasscodeLength) {
            if (typedPassword.equals(DemoConstants.defaultPasscode)){
                isLoginValid = 1;
            } else {
                Toast.makeText(this, AppGlobals.appContext.getString(R.string.toast_wrong_password), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, AppGlobals.appContext.getString(R.string.toast_password_too_short), Toast.LENGTH_SHORT).show();
        }
        return isLoginValid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_keypad);
        final Intent intent = getIntent();
        passwordInput = findViewById(R.id.password);
        // Password variation masks the characters shown in the field.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Every launcher must supply a ComingFrom string extra. getExtras returns null when the
        // intent carries no extras, and a missing key leaves comingFrom null; in either case the
        // equals calls below throw.
        comingFrom = intent.getExtras().getString("ComingFrom");
        System.out.println("coming from *********" + comingFrom);
        titleView = findViewById(R.id.sec_title);
        // Sets the title only. ModeSelection keys give the login title, Home_Armed SINGLE and AWAY
        // keys give disarm, and Home_Disarmed and ArmScreen keys give arm. FIRE, PANIC, POLICE and
        // POLICE_Single give the alarm title. A key that matches no branch keeps whatever title
        // the layout sets.
        if (comingFrom.equals("ModeSelection.class_Keyfob") || comingFrom.equals("ModeSelection.class_Remote") || comingFrom.equals("ModeSelection.class_Sms")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.login));
        } else if (comingFrom.equals("Keyfob_Home_Armed.class_SINGLE")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.disarm_system));
        } else if (comingFrom.equals("Keyfob_Home_Disarmed.class_SINGLE")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("Keyfob_Home_Disarmed.class_LONG")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("Keyfob_Home_Armed.class_AWAY")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.disarm_system));
        } else if (comingFrom.equals("Keyfob_ArmScreen.class_STAY")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("Keyfob_ArmScreen.class_NIGHT")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("Keyfob_ArmScreen.class_AWAY")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("Remote_Home_Armed.class_SINGLE")) {
            titleView.setText("DISARM SYSTEM");
        } else if (comingFrom.equals("Remote_Home_Disarmed.class_SINGLE")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("Remote_Home_Disarmed.class_LONG")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("Remote_Home_Armed.class_AWAY")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.disarm_system));
        } else if (comingFrom.equals("Remote_ArmScreen.class_STAY")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("Remote_ArmScreen.class_NIGHT")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("Remote_ArmScreen.class_AWAY")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("Sms_Home_Armed.class_SINGLE")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.disarm_system));
        } else if (comingFrom.equals("Sms_Home_Disarmed.class_SINGLE")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("Sms_Home_Disarmed.class_LONG")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("Sms_Home_Armed.class_AWAY")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.disarm_system));
        } else if (comingFrom.equals("Sms_ArmScreen.class_STAY")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("Sms_ArmScreen.class_NIGHT")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("Sms_ArmScreen.class_AWAY")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        } else if (comingFrom.equals("FIRE")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.alarm_system));
        } else if (comingFrom.equals("PANIC")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.alarm_system));
        } else if (comingFrom.equals("POLICE")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.alarm_system));
        }else if (comingFrom.equals("POLICE_Single")) {
            titleView.setText(AppGlobals.appContext.getString(R.string.alarm_system));
        }


        // One local is reused for every button lookup. Each listener is its own anonymous class,
        // so reassigning btn does not affect the listeners already attached.
        Button btn;

        btn = findViewById(R.id.btn1);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each digit button calls appendDigit with its own value; only the 0 to 9 values
                // below are ever passed.
                appendDigit(1);
            }
        });

        btn = findViewById(R.id.btn2);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                appendDigit(2);


            }
        });

        btn = findViewById(R.id.btn3);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                appendDigit(3);
            }
        });

        btn = findViewById(R.id.btn4);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                appendDigit(4);

            }
        });

        btn = findViewById(R.id.btn5);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                appendDigit(5);
            }
        });

        btn = findViewById(R.id.btn6);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                appendDigit(6);

            }
        });

        btn = findViewById(R.id.btn7);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                appendDigit(7);
            }
        });

        btn = findViewById(R.id.btn8);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                appendDigit(8);
            }
        });

        btn = findViewById(R.id.btn9);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                appendDigit(9);

            }
        });

        btn = findViewById(R.id.btn0);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                appendDigit(0);
            }
        });

        btn = findViewById(R.id.btnClear);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clear empties both the buffer and the field, so the next digit starts a fresh
                // entry.
                enteredPassword = "";
                passwordInput.setText(enteredPassword);


            }
        });
    }

    //Append digit to password
    public void appendDigit(int number) {
        // The guard counts characters, and the number is concatenated as its decimal text, so a
        // tap on 7 adds the single character 7. With a length limit of 4, the fifth tap after 1,
        // 2, 3, 4 only shows the toast and leaves the buffer at 1234.
        if (enteredPassword.length() < DemoConstants.defaultPasscodeLength) {
            enteredPassword += number;
            // The whole buffer is written back on each tap, which keeps the field equal to
            // enteredPassword.
            passwordInput.setText(enteredPassword);
        } else {
            Toast.makeText(getApplicationContext(), "Maximum length for password is " + DemoConstants.defaultPasscodeLength + ".\nPlease press countinue to proceed ahead.", Toast.LENGTH_SHORT).show();

        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 111 is acted on: this screen passes 111 up to its own caller and
        // closes. Any other result leaves it open. The request code is not examined.
        switch (resultCode) {
            case 111:
                setResult(111);
                finish();
                break;
        }
        // The superclass handler runs after the switch, whether or not the screen is finishing.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The empty body swallows the back key, so the screen is left only through Cancel, a
     * successful Continue or a 111 result.
     */
    public void onBackPressed() {

    }

    /**
     * Where Cancel goes depends on comingFrom. StatupScreen.class reports 111 to the caller before
     * closing. FIRE, PANIC and POLICE close and open EmergencyScreen_Demo with request code 111.
     * Any other key, POLICE_Single included, just closes.
     */
    public void btnCancel_Click(View view) {
        if (comingFrom.equals("StatupScreen.class")) {
            setResult(111);
            finish();
        } else if (comingFrom.equals("FIRE")) {
            // finish only marks the activity to close once this handler returns, so the start call
            // after it still runs.
            finish();
            startActivityForResult(new Intent(this.getApplicationContext(), EmergencyScreen_Demo.class), 111);
        } else if (comingFrom.equals("PANIC")) {
            finish();
            startActivityForResult(new Intent(this.getApplicationContext(), EmergencyScreen_Demo.class), 111);
        } else if (comingFrom.equals("POLICE")) {
            finish();
            startActivityForResult(new Intent(this.getApplicationContext(), EmergencyScreen_Demo.class), 111);
        } else if (comingFrom.equals("POLICE_Single")) {
            finish();
        } else {
            finish();
        }

    }


    /**
     * On a match the keypad is marked to close first, then one branch opens the screen for
     * comingFrom with request code 111. It passes a ComingFrom key that is often the same key,
     * though some branches pass a different one, such as class_closedPadLock or class_Away. A
     * match whose key has no branch, such as StatupScreen.class, only closes the keypad.
     */
    public void btnContinue_Click(View view) {

        if (checkPassword() == 1) {
            finish();
            // Each login key from ModeSelection opens the armed home screen of the chosen mode.
            if (comingFrom.equals("ModeSelection.class_Keyfob")) {
                Intent intent = new Intent(this.getApplicationContext(), Keyfob_Home_Armed_Demo.class);
                intent.putExtra("ComingFrom", "ModeSelection.class_Keyfob");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("ModeSelection.class_Remote")) {
                Intent intent = new Intent(this.getApplicationContext(), Remote_Home_Armed_Demo.class);
                intent.putExtra("ComingFrom", "ModeSelection.class_Remote");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("ModeSelection.class_Sms")) {
                Intent intent = new Intent(this.getApplicationContext(), Sms_Home_Armed_Demo.class);
                intent.putExtra("ComingFrom", "ModeSelection.class_Sms");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Keyfob_Home_Armed.class_SINGLE")) {
                Intent intent = new Intent(this.getApplicationContext(), Keyfob_Home_Disarmed_Demo.class);
                intent.putExtra("ComingFrom", "Keyfob_Home_Armed.class_closedPadLock");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Keyfob_Home_Disarmed.class_SINGLE")) {
                Intent intent = new Intent(this.getApplicationContext(), Keyfob_Home_Armed_Demo.class);
                intent.putExtra("ComingFrom", "Keyfob_Home_Disarmed.class_SINGLE");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Keyfob_Home_Disarmed.class_LONG")) {
                Intent intent = new Intent(this.getApplicationContext(), Keyfob_ArmScreen_Demo.class);
                intent.putExtra("ComingFrom", "Keyfob_Home_Disarmed.class_LONG");
                startActivityForResult(intent, 111);
                System.out.println("longclickeeedddddddddonopenlockkkkkkkk");

            } else if (comingFrom.equals("Keyfob_Home_Armed.class_AWAY")) {

                Intent intent = new Intent(this.getApplicationContext(), Keyfob_Home_Disarmed_Demo.class);
                intent.putExtra("ComingFrom", "Keyfob_Home_Armed.class_Away");
                startActivityForResult(intent, 111);

            } else if (comingFrom.equals("Keyfob_ArmScreen.class_STAY")) {

                Intent intent = new Intent(this.getApplicationContext(), Keyfob_Home_Armed_Demo.class);
                intent.putExtra("ComingFrom", "Keyfob_ArmScreen.class_STAY");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Keyfob_ArmScreen.class_NIGHT")) {

                Intent intent = new Intent(this.getApplicationContext(), Keyfob_Home_Armed_Demo.class);
                intent.putExtra("ComingFrom", "Keyfob_ArmScreen.class_NIGHT");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Keyfob_ArmScreen.class_AWAY")) {

                Intent intent = new Intent(this.getApplicationContext(), Keyfob_Home_Armed_Demo.class);
                intent.putExtra("ComingFrom", "Keyfob_ArmScreen.class_AWAY");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Remote_Home_Armed.class_SINGLE")) {
                Intent intent = new Intent(this.getApplicationContext(), Remote_Home_Disarmed_Demo.class);
                intent.putExtra("ComingFrom", "Remote_Home_Armed.class_closedPadLock");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Remote_Home_Disarmed.class_SINGLE")) {
                Intent intent = new Intent(this.getApplicationContext(), Remote_Home_Armed_Demo.class);
                intent.putExtra("ComingFrom", "Remote_Home_Disarmed.class_SINGLE");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Remote_Home_Disarmed.class_LONG")) {
                Intent intent = new Intent(this.getApplicationContext(), Remote_ArmScreen_Demo.class);
                intent.putExtra("ComingFrom", "Remote_Home_Disarmed.class_LONG");
                startActivityForResult(intent, 111);
                System.out.println("longclickeeedddddddddonopenlockkkkkkkk");
            } else if (comingFrom.equals("Remote_Home_Armed.class_AWAY")) {

                Intent intent = new Intent(this.getApplicationContext(), Remote_Home_Disarmed_Demo.class);
                intent.putExtra("ComingFrom", "Remote_Home_Armed.class_Away");
                startActivityForResult(intent, 111);

            } else if (comingFrom.equals("Remote_ArmScreen.class_STAY")) {
                // For the remote mode, the three arm-screen keys open RemoteProtest_Demo rather
                // than the armed home screen.
                Intent intent = new Intent(this.getApplicationContext(), RemoteProtest_Demo.class);
                intent.putExtra("ComingFrom", "Remote_ArmScreen.class_STAY");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Remote_ArmScreen.class_NIGHT")) {
                Intent intent = new Intent(this.getApplicationContext(), RemoteProtest_Demo.class);
                intent.putExtra("ComingFrom", "Remote_ArmScreen.class_NIGHT");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Remote_ArmScreen.class_AWAY")) {
                Intent intent = new Intent(this.getApplicationContext(), RemoteProtest_Demo.class);
                intent.putExtra("ComingFrom", "Remote_ArmScreen.class_AWAY");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Sms_Home_Armed.class_SINGLE")) {
                Intent intent = new Intent(this.getApplicationContext(), Sms_Home_Disarmed_Demo.class);
                intent.putExtra("ComingFrom", "Remote_Home_Armed.class_closedPadLock");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Sms_Home_Disarmed.class_SINGLE")) {
                Intent intent = new Intent(this.getApplicationContext(), Sms_Home_Armed_Demo.class);
                // Unlike most branches, this one forwards the incoming key unchanged.
                intent.putExtra("ComingFrom", comingFrom);
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Sms_Home_Disarmed.class_LONG")) {
                Intent intent = new Intent(this.getApplicationContext(), Sms_ArmScreen_Demo.class);
                intent.putExtra("ComingFrom", "Keyfob_Home_Disarmed.class_LONG");
                startActivityForResult(intent, 111);
                System.out.println("longclickeeedddddddddonopenlockkkkkkkk");
            } else if (comingFrom.equals("Sms_Home_Armed.class_AWAY")) {

                Intent intent = new Intent(this.getApplicationContext(), Sms_Home_Disarmed_Demo.class);
                intent.putExtra("ComingFrom", "Sms_Home_Armed.class_Away");
                startActivityForResult(intent, 111);

            } else if (comingFrom.equals("Sms_ArmScreen.class_STAY")) {

                Intent intent = new Intent(this.getApplicationContext(), Sms_Home_Armed_Demo.class);
                intent.putExtra("ComingFrom", "Sms_ArmScreen.class_STAY");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Sms_ArmScreen.class_NIGHT")) {

                Intent intent = new Intent(this.getApplicationContext(), Sms_Home_Armed_Demo.class);
                intent.putExtra("ComingFrom", "Sms_ArmScreen.class_NIGHT");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("Sms_ArmScreen.class_AWAY")) {

                Intent intent = new Intent(this.getApplicationContext(), Sms_Home_Armed_Demo.class);
                intent.putExtra("ComingFrom", "Sms_ArmScreen.class_AWAY");
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("FIRE")) {
                // All four alarm keys open AlarmAcknowledged_Demo and forward the key unchanged,
                // so that screen can tell which alarm it is for.
                Intent intent = new Intent(this.getApplicationContext(), AlarmAcknowledged_Demo.class);
                intent.putExtra("ComingFrom", comingFrom);
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("PANIC")) {
                Intent intent = new Intent(this.getApplicationContext(), AlarmAcknowledged_Demo.class);
                intent.putExtra("ComingFrom", comingFrom);
                startActivityForResult(intent, 111);
            } else if (comingFrom.equals("POLICE")) {
                Intent intent = new Intent(this.getApplicationContext(), AlarmAcknowledged_Demo.class);
                intent.putExtra("ComingFrom", comingFrom);
                startActivityForResult(intent, 111);
            }else if (comingFrom.equals("POLICE_Single")) {
                Intent intent = new Intent(this.getApplicationContext(), AlarmAcknowledged_Demo.class);
                intent.putExtra("ComingFrom", comingFrom);
                startActivityForResult(intent, 111);
            }
        } else {
            // Only the buffer is reset here. The field keeps the rejected digits until the next
            // digit tap or Clear overwrites it, and a following tap starts the buffer from a
            // single digit.
            enteredPassword = "";
            Toast.makeText(getApplicationContext(), "Please enter correct password", Toast.LENGTH_SHORT).show();
        }


    }
}
