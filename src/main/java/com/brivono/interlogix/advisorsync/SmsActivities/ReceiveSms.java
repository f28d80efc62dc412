/*
 * Listens for incoming SMS and, when a reply from the panel number arrives while one of the Sms
 * screens is current, turns its text into an arm-state code. onReceive rejoins the message parts
 * and matches known phrases, then posts a code to messageHandler. The handler finishes the screen
 * held in AppGlobals.currentActivity, opens SmsHome with a ComingFrom tag naming the state, and
 * clears the panel's messages from the inbox through deleteInboxSmsFrom. Replies that match no
 * state are kept in lastMessageBody for SmsHome to show.
 */
package com.brivono.interlogix.advisorsync.SmsActivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.logging.DebugLog;

public class ReceiveSms extends BroadcastReceiver
{
	/**
	 * Holds the text of the last rejection or unmatched panel reply; SmsHome shows it in a toast
	 * for its Invalid Pin and unknown-state branches.
	 */
	static String lastMessageBody;
	
	/** Handler for response from control panel */
	public static final Handler messageHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        // Only msg.what is read; onReceive posts 1 for stay, 2 for away, 3 for night, 4 for
	        // disarm and 5 for invalid PIN, and a code with no case does nothing.
	        switch (msg.what)
	        {
	        case 1: // Arm stay
	        	// Finishing the screen that was waiting first means the new SmsHome replaces it
	        	// rather than stacking on top of it.
	        	AppGlobals.currentActivity.finish();
	    		Intent armStayIntent = new Intent(AppGlobals.appContext, SmsHome.class );
	    		armStayIntent.putExtra("ComingFrom", "ARMSTAY");
	    		// The start goes through the application context rather than an activity, and
	    		// Android requires FLAG_ACTIVITY_NEW_TASK for that.
	    		armStayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		AppGlobals.appContext.startActivity(armStayIntent);	    		
	    		// The empty string fills the message parameter, which the method does not read;
	    		// linkage errors are printed so the screen change already started still goes
	    		// ahead.
	    		try
				{
	    			deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelPhoneNumber);
				}
				catch (NoClassDefFoundError e)
				{
					e.printStackTrace();
				}
				catch (ExceptionInInitializerError e)
				{
					e.printStackTrace();
				}
	    		break;

	        case 2: // Arm away
	        	AppGlobals.currentActivity.finish();
	    		Intent armAwayIntent = new Intent(AppGlobals.appContext, SmsHome.class );
	    		armAwayIntent.putExtra("ComingFrom", "ARMAWAY");
	    		armAwayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		AppGlobals.appContext.startActivity(armAwayIntent);
	    		
	    		try
				{
	    			deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelPhoneNumber);
				}
				catch (NoClassDefFoundError e)
				{
					e.printStackTrace();
				}
				catch (ExceptionInInitializerError e)
				{
					e.printStackTrace();
				}
	    		break;

	        case 3: // Arm night
	        	AppGlobals.currentActivity.finish();
	    		Intent armNightIntent = new Intent(AppGlobals.appContext, SmsHome.class );
	    		armNightIntent.putExtra("ComingFrom", "ARMNIGHT");
	    		armNightIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		AppGlobals.appContext.startActivity(armNightIntent);
	    		
	    		try
				{
	    			deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelPhoneNumber);
				}
				catch (NoClassDefFoundError e)
				{
					e.printStackTrace();
				}
				catch (ExceptionInInitializerError e)
				{
					e.printStackTrace();
				}
	    		break;

	        case 4: // Disarm
	        	AppGlobals.currentActivity.finish();
	    		Intent disarmIntent = new Intent(AppGlobals.appContext, SmsHome.class );
	    		disarmIntent.putExtra("ComingFrom", "DISARM");
	    		disarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		AppGlobals.appContext.startActivity(disarmIntent);
	    		
	    		try
				{
	    			deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelPhoneNumber);
				}
				catch (NoClassDefFoundError e)
				{
					e.printStackTrace();
				}
				catch (ExceptionInInitializerError e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
	    		break;

	        case 5: // Invalid PIN
	        	AppGlobals.currentActivity.finish();
	    		Intent invalidPinIntent = new Intent(AppGlobals.appContext, SmsHome.class );
	    		invalidPinIntent.putExtra("ComingFrom", "Invalid Pin");
	    		invalidPinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		AppGlobals.appContext.startActivity(invalidPinIntent);
	    		
	    		try
				{
	    			deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelPhoneNumber);
				}
				catch (NoClassDefFoundError e)
				{
					e.printStackTrace();
				}
				catch (ExceptionInInitializerError e)
				{
					e.printStackTrace();
				}
	    		break;

	        case 7: // Alarm
	        	AppGlobals.currentActivity.finish();
	    		Intent alarmIntent = new Intent(AppGlobals.appContext, SmsHome.class );
	    		// The Alarm tag matches none of SmsHome's state branches, so SmsHome shows the
	    		// unknown-state hint and toasts lastMessageBody.
	    		alarmIntent.putExtra("ComingFrom", "Alarm");
	    		alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		AppGlobals.appContext.startActivity(alarmIntent);
	    		
	    		try
				{
	    			deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelPhoneNumber);
				}
				catch (NoClassDefFoundError e)
				{
					e.printStackTrace();
				}
				catch (ExceptionInInitializerError e)
				{
					e.printStackTrace();
				}
	    		break;

	        default:
	        	
	            break;
	        }
	    }
	};


	/** Deletes all inbox messages whose sender address equals strFrom. */
	public static void deleteInboxSmsFrom(Context context, String message, String strFrom)
	{
		// Any exception from the query, a row read or a delete ends up in the empty catch below,
		// so the method returns normally and any rows not yet reached are left.
		try
		{
			// Values are read by index: 0 is _id and 2 is address, following the order of the
			// projection array, so reordering the array changes what is compared and deleted.
			Uri uriSms = Uri.parse("content://sms/inbox");
			Cursor c =
			context.getContentResolver().query(
					uriSms,
					new String[] { "_id", "thread_id", "address", "person",
							"date", "body" }, null, null, null);

			if (c != null && c.moveToFirst())
			{
			do
			{
				long id = c.getLong(0);
				c.getLong(1);

				// The sender must equal strFrom exactly; a number stored in another format, such
				// as with or without a country prefix, is not deleted.
				if ((c.getString(2)).equals(strFrom))
				{
	
					context.getContentResolver().delete(
							Uri.parse("content://sms/" + id), null, null);
				}
			} while (c.moveToNext());
			}
			if (c != null)
			{
				c.close();
			}
		}
		catch (Exception e)
		{
		}

	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		// The message parts arrive in the "pdus" extra; a long text split over several parts is
		// rebuilt by appending each part's body in order.
		final Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			final Object[] pdusObj = (Object[]) bundle.get("pdus");
			final SmsMessage[] msgs = new SmsMessage[pdusObj.length];
			final StringBuilder body = new StringBuilder();
			
			for (int i = 0; i < pdusObj.length; i++)
			{
				msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
				body.append(msgs[i].getMessageBody());
				// Processing continues only after the last part, so the full text is checked once
				// per broadcast and the sender is taken from the final part.
				if (i < pdusObj.length - 1)
				{
					continue;
				}
				final String number = msgs[i].getOriginatingAddress();
				final String smsMessage = body.toString();
				
				// A reply is used only if it comes from the panel number and the current screen's
				// toString contains "Sms"; the default toString starts with the class name, and
				// SecurityKeypad_Sms, SmsHome and SmsHomeDummy all contain that text.
				if (number.equals(AppGlobals.panelPhoneNumber) && AppGlobals.currentActivity != null && (AppGlobals.currentActivity.toString().contains("Sms")))
				{
					DebugLog.logInfo("SMS Received", "smsMessage----"+smsMessage+"----");
					// Phrases are tested in the order stay, night, away, disarm, then rejection,
					// and the first match wins; for example, a body holding both "ARMED AWAY" and
					// "DISARMED" posts code 2.
					if(smsMessage.contains("Arm Stay") || smsMessage.contains("ARMED STAY"))
					{
						messageHandler.obtainMessage(1, 0, -1, null ).sendToTarget();
					}
					else if(smsMessage.contains("Arm Night") || smsMessage.contains("ARMED NIGHT"))
					{
						messageHandler.obtainMessage(3, 0, -1, null ).sendToTarget();
					}
					else if(smsMessage.contains("Arm Away") || smsMessage.contains("ARMED AWAY"))
					{
						messageHandler.obtainMessage(2, 0, -1, null ).sendToTarget();
					}
					else if(smsMessage.contains("Disarm") || smsMessage.contains("DISARMED"))
					{					
						messageHandler.obtainMessage(4, 0, -1, null).sendToTarget();
					}
					else if(smsMessage.contains("Command Rejected, Invalid PIN") || smsMessage.contains("Access Denied"))
					{
						// The text is stored before posting so that SmsHome can show the rejection
						// when it is created.
						lastMessageBody = smsMessage;
						messageHandler.obtainMessage(5, 0, -1, null).sendToTarget();
					}
					else
					{
						lastMessageBody = smsMessage;
						// Any other panel text only appears as a toast; the current screen is not
						// finished, so a waiting SmsHomeDummy keeps waiting.
						Toast.makeText(AppGlobals.currentActivity.getApplicationContext(), lastMessageBody, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
}
