/*
 * PIN entry screen that turns the action requested by the caller into a text command and sends it
 * by SMS to AppGlobals.panelPhoneNumber. The ComingFrom extra sets the title in onCreate and picks
 * the command in btnContinue_Click. The digit buttons fill the masked field through appendDigit,
 * up to AppGlobals.maxPinLength. Continue sends the field text plus an action code, then opens
 * SmsHomeDummy to wait, and ReceiveSms later finishes the current screen and opens SmsHome with
 * the panel's answer.
 */
package com.brivono.interlogix.advisorsync.SmsActivities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;

public class SecurityKeypad_Sms extends ExitMenuActivity
{
    /**
     * Restored from the "param" key when the activity is recreated with saved state; it stays 0 on
     * a first start.
     */
    protected int savedParam;
    private EditText passwordField;
    private Button continueButton;
    
    private String comingFrom = "";
    /**
     * Digits entered on the on-screen keypad; the field mirrors this value, but Continue reads the
     * field text, not this string.
     */
    private String pin = "";
    private String enteredPin = "";
    
    Handler statusHandler;
    
    private String statusText = "";
    private TextView titleView;
    
    /**
     * Back is ignored, so this screen closes only through Cancel or a finish called from
     * ReceiveSms's handler.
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
        // Passing 0 for both animations shows the screen without a transition.
        overridePendingTransition(0, 0);
        
        RelativeLayout background = (RelativeLayout) findViewById(R.id.settings_back);
        background.setBackgroundResource(AppGlobals.backgroundResource);
        
        Intent intent = getIntent();
        
        if (savedInstanceState != null)
        {
            savedParam = savedInstanceState.getInt("param");
        }
        

        continueButton = (Button) findViewById(R.id.btnContinue);
        
        passwordField = (EditText) findViewById(R.id.password);
        // The password variation masks the digits as they appear.
        passwordField.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));

        Bundle intentArgs = intent.getExtras();
        // The caller must supply ComingFrom; a missing extras bundle or key makes the comparisons
        // below throw.
        comingFrom = intentArgs.getString("ComingFrom");
        
        titleView = (TextView)findViewById(R.id.sec_title);
        
        // Keyfob gets the login title, the arming and mixed values get the arm title, and the
        // disarm values get the disarm title; any other tag keeps the layout's title.
        if (comingFrom.equals("Keyfob"))
        {
        	titleView.setText(AppGlobals.appContext.getString(R.string.login));
        }
        else
        if (comingFrom.equals("LONG CLICK ON DISARM") || comingFrom.equals("ARMSTAY") || comingFrom.equals("ARMAWAY") ||
        	comingFrom.equals("ARMNIGHT") || comingFrom.equals("LONG CLICK ON MIXED DISARM") || comingFrom.equals("MIXED_ARMSTAY")  ||
        	comingFrom.equals("MIXED_ARMAWAY") ||	comingFrom.equals("MIXED_ARMNIGHT"))
        {
        	titleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
        }
        else
        if (comingFrom.equals("DISARM") || comingFrom.equals("MIXED_DISARM"))
        {
        	titleView.setText(AppGlobals.appContext.getString(R.string.disarm_system));
        }

		((Button)findViewById(R.id.btn1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
										  appendDigit(1);	
										 }
		});

		((Button)findViewById(R.id.btn2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
										  appendDigit(2);	
										 }
		});

		((Button)findViewById(R.id.btn3)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
										  appendDigit(3);	
										 }
		});

		((Button)findViewById(R.id.btn4)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
										  appendDigit(4);	
										 }
		});

		((Button)findViewById(R.id.btn5)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
										  appendDigit(5);	
										 }
		});

		((Button)findViewById(R.id.btn6)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
										  appendDigit(6);	
										 }
		});

		((Button)findViewById(R.id.btn7)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
										  appendDigit(7);	
										 }
		});

		((Button)findViewById(R.id.btn8)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
										  appendDigit(8);	
										 }
		});

		((Button)findViewById(R.id.btn9)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
										  appendDigit(9);	
										 }
		});

		((Button)findViewById(R.id.btn0)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
										  appendDigit(0);	
										 }
		});
		
		((Button)findViewById(R.id.btnClear)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
										  // Both the buffer and the field are emptied, so the next
										  // digit starts a new PIN.
										  pin = "";
										  passwordField.setText(pin);
										 }
		});        
        
        // Registering here lets ReceiveSms accept panel replies while the keypad is open and lets
        // its handler finish this screen.
        AppGlobals.currentActivity = this;
        
        statusHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// An errorCode of -1 means no error, so nothing is shown; any other code is turned
				// into text by ErrorMessages.
				if (AppGlobals.errorCode != -1)
				{
					statusText = ErrorMessages.getInstance().getErrorMessage(AppGlobals.errorCode);
					Toast.makeText(SecurityKeypad_Sms.this, statusText, Toast.LENGTH_SHORT).show();
				}
            }
		};
    }
    
    public void btnCancel_Click(View view)
    {
        // Returns to the screen that opened the keypad without sending anything.
        finish();
    }
    
    public void btnContinue_Click(View view)
    {
    	SmsManager smsManager = SmsManager.getDefault();
    	
    	// The field text is sent as it stands, including when it is empty or was typed outside the
    	// on-screen keypad.
    	enteredPin = passwordField.getText().toString();

		// Each action sends the PIN, a two-letter code and " all "; for example, PIN 1234 with
		// ARMSTAY gives "1234 as all ". Only these four tags send anything, and the others, such
		// as Keyfob or the MIXED_ values, leave the screen as it is.
		if(comingFrom.equals("ARMSTAY"))
		{
			try
			{
				// The sent and delivery intents are null, so only an exception thrown at once is
				// detected here; the outcome is learned only from the reply that ReceiveSms
				// handles.
				smsManager.sendTextMessage(AppGlobals.panelPhoneNumber, null, enteredPin+" as all ", null, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Command could not be sent through sms", Toast.LENGTH_LONG).show();
				// Returning here keeps the keypad open so the user can try again.
				return;
			}
			Toast.makeText(getApplicationContext(), "Arm Stay command has been sent through sms \n waiting for response...", Toast.LENGTH_LONG).show();
			// The keypad is not finished, so it stays beneath the waiting screen in the back
			// stack.
			Intent smsIntent = new Intent(getApplicationContext() , SmsHomeDummy.class );
			startActivity(smsIntent);
		}
		else if(comingFrom.equals("ARMAWAY"))
		{
			try
			{
				smsManager.sendTextMessage(AppGlobals.panelPhoneNumber, null, enteredPin+" aa all ", null, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Command could not be sent through sms", Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(getApplicationContext(), "Arm Away command has been sent through sms \n waiting for response...", Toast.LENGTH_LONG).show();
			Intent smsIntent = new Intent(getApplicationContext() , SmsHomeDummy.class );
			startActivity(smsIntent);
		}
		else if(comingFrom.equals("ARMNIGHT"))
		{
			try
			{
				smsManager.sendTextMessage(AppGlobals.panelPhoneNumber, null, enteredPin+" an all ", null, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Command could not be sent through sms", Toast.LENGTH_LONG).show();
				return;
			}
			Intent smsIntent = new Intent(getApplicationContext() , SmsHomeDummy.class );
			startActivity(smsIntent);			
		}
		else if(comingFrom.equals("DISARM"))
		{
			try
			{
				smsManager.sendTextMessage(AppGlobals.panelPhoneNumber, null, enteredPin+" da all ", null, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Command could not be sent through sms", Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(getApplicationContext(), "Disarm command has been sent through sms \n waiting for response...", Toast.LENGTH_LONG).show();
			Intent smsIntent = new Intent(getApplicationContext() , SmsHomeDummy.class );
			startActivity(smsIntent);			
		}
    }
    
    public void appendDigit(int value)
    {
        // Digits beyond maxPinLength are dropped; for example, with a limit of 4, pressing 1, 2,
        // 3, 4, 5 leaves 1234.
        if (pin.length() < AppGlobals.maxPinLength)
        {
            pin = pin + value;
            passwordField.setText(pin);
        }
    }    
}
