// Stand-in for the Azure notifications handler library's NotificationsManager under the shortened name
// the app also calls (b.a = handleNotifications). Not the library: it hands on to NotificationsManager.
package com.microsoft.windowsazure.notifications;

import android.content.Context;

public class b {

    public static void a(Context context, String senderId, Class<? extends NotificationsHandler> notificationsHandlerClass) {
        NotificationsManager.handleNotifications(context, senderId, notificationsHandlerClass);
    }
}
