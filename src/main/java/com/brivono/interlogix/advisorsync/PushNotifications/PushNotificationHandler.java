/*
 * Receives push messages through the Azure notifications handler and turns them into a status-bar
 * notification that opens Notificationdisplay. onReceive stores the context, creates
 * AppGlobals.prefs if needed and passes the message to routeMessage. routeMessage uses the saved
 * serial number and AppGlobals.panelOpenState to decide whether to notify and with which origin
 * tag. showNotification builds the intent extras, picks a sound, keeps the displayed text to the
 * part before '#' and posts the notification.
 */
package com.brivono.interlogix.advisorsync.PushNotifications;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.microsoft.windowsazure.notifications.NotificationsHandler;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorPreferences;

import java.util.Random;

/*Azure service*/
public  class PushNotificationHandler extends NotificationsHandler {
     /**
      * Incremented for each notification this handler instance builds, and shown as the
      * notification's number.
      */
     int notificationId = 0;
     String[] hashParts;
    Intent intent;
    private NotificationManager notificationManager;
    Notification notification = new Notification();
    String messageParts[], messageText;
    Context context;

    @Override
    public void onReceive(final Context context, final Bundle bundle) {
        this.context = context;
        String nhMessage = bundle.getString("message");
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        DebugLog.logInfo("MyNotification", "MyNotification : " + nhMessage);
        // prefs can be null when a push arrives before the app has set it up; routeMessage reads
        // it, so it is created here first.
        if(AppGlobals.prefs == null) {
            AppGlobals.prefs = new AdvisorPreferences(PushNotificationHandler.this.context);
        }
        routeMessage(nhMessage);

        DebugLog.logInfo("send notification", "sendNotification "+ AppGlobals.pushStatus);


    }

    private void routeMessage(String message) {

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With a saved serial and a nonzero panelOpenState, only messages from other panels
        // notify: those with a 20-character serial that differs from the saved one, or those with
        // no '#' at all. A matching serial, or a first field that is not 20 characters, shows
        // nothing.
        if (AppGlobals.prefs.getAiSerialNoValue()!= null
                && AppGlobals.panelOpenState != 0) {
            DebugLog.logInfo("TAG",AppGlobals.prefs.getAiSerialNoValue());
            try {
               if (message.contains("#"))
                 {
                     hashParts = message.split("#");
                     messageParts = hashParts[1].trim().split("!");

                    if(messageParts[0].trim().length()==20)
                        {
                          if(!messageParts[0].trim().equals(AppGlobals.prefs.getAiSerialNoValue()))
                        {
                      showNotification(message,"differentpanel");
                        }
                    }
                }else{
                        showNotification(message,"differentpanel");
                }
            } catch (Exception e)
            { e.printStackTrace(); }


        } else {
            // Without a saved serial, or with panelOpenState 0, each message is shown with the
            // closedpanel tag.
            DebugLog.logInfo("TAG","else "+AppGlobals.prefs.getAiSerialNoValue());
            showNotification(message,"closedpanel");
        }
    }

    private void showNotification(String message, String msg_comming) {
        DebugLog.logInfo("msg_commingfrom"," msg "+message+" msg_commingfrom "+msg_comming);
        if (msg_comming.equals("differentpanel"))
        {
        intent = new Intent(context,
                 Notificationdisplay.class);
             intent.putExtra("msg_commingfrom","differentpanel");
    } else if (msg_comming.equals("closedpanel")) {
          intent =new Intent(context,Notificationdisplay.class);
          intent.putExtra("msg_commingfrom","closedpanel");

        }
        // The full message, serial included, goes to Notificationdisplay, which parses it again
        // for the site lookup.
        intent.putExtra("Notification_msg",message);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens the activity with the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        // Fall back to the alarm or ringtone sound when no notification sound is set
        Uri alarmSound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alarmSound == null) {
            alarmSound = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarmSound == null) {
                alarmSound = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        // The first value is the delay before vibrating, then on and off times alternate; nine 500
        // ms steps make about 4.5 seconds in all.
        long[] pattern = {500, 500, 500, 500, 500, 500, 500, 500, 500};


        try
        {
            // The displayed text is the part before the first '#'; for "Door
            // open#ABCDEFGHIJ0123456789!x" it is "Door open". For "Door open#", split drops the
            // empty tail, so reading hashParts[1] throws, and the catch shows the whole message.
            if (message.contains("#"))
            {

                hashParts = message.split("#");

                messageParts = hashParts[1].trim().split("!");

                if(messageParts[0].trim().length()==20){
                messageText=hashParts[0];
                }else{
                    messageText=hashParts[0];
                }
            }else{
                messageText =message;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            messageText=message;
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(
                        context)
                        .setSmallIcon(R.drawable.notification)
                        .setAutoCancel(true)
                        .setNumber(++notificationId)
                        .setSound(alarmSound)
                        .setVibrate(pattern)
                        .setLights(Color.BLUE, 3000,3000)
                        .setTicker("AdvisorSync :New message Received ")
                        .setContentTitle("AdvisorSync")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                 .setContentText(messageText);

        mBuilder.setContentIntent(contentIntent);
        Random rand = new Random();
        int n = rand.nextInt(8999)+1000;
        // With the fixed id 1, each new notification replaces the previous one in the tray rather
        // than stacking.
        notificationManager.notify(1, mBuilder.build());
    }

}
