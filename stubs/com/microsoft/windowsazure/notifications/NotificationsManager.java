// Stand-in for the Azure notifications handler library's NotificationsManager. Not the library: it
// records the sender id and the handler class in the app's preferences and registers nothing with
// any service; NotificationsBroadcastReceiver reads them back to deliver a message.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationsManager {

    static final String PREFERENCES = "com.microsoft.windowsazure.notifications";
    static final String SENDER_ID = "senderId";
    static final String HANDLER_CLASS = "notificationsHandlerClass";

    public static void handleNotifications(Context context, String senderId,
                                           Class<? extends NotificationsHandler> notificationsHandlerClass) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(SENDER_ID, senderId)
                .putString(HANDLER_CLASS, notificationsHandlerClass.getName())
                .commit();
    }

    /** A new instance of the recorded handler class, or null where none is recorded. */
    public static NotificationsHandler getHandler(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String className = preferences.getString(HANDLER_CLASS, null);
        if (className == null) {
            return null;
        }
        try {
            return (NotificationsHandler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create the notifications handler " + className, e);
        }
    }
}
