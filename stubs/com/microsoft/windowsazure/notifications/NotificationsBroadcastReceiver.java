// Stand-in for the Azure notifications handler library's NotificationsBroadcastReceiver, the receiver
// the manifest names for com.google.android.c2dm.intent.RECEIVE. Not the library: no service sends to
// it here; handing it such an intent (its extras as the push service would send them, e.g. "message")
// is the local way to deliver a push message to the handler recorded by NotificationsManager.
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        NotificationsHandler handler = NotificationsManager.getHandler(context);
        if (handler != null) {
            handler.onReceive(context, intent.getExtras());
        }
    }
}
