// Stand-in for the Azure notifications handler library's NotificationsHandler. Not the library: the
// app's handler extends it; NotificationsBroadcastReceiver hands each message to it.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {

    /** Called with the extras of each push message. */
    public void onReceive(Context context, Bundle bundle) {
    }
}
