package com.brivono.interlogix.advisorsync.PushNotifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.microsoft.windowsazure.notifications.NotificationsBroadcastReceiver;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A push message handed to the registered PushNotificationHandler is posted as a notification with its text. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationHandlerTest {

    @Test
    public void pushMessagePostsNotificationWithItsText() {
        Context context = RuntimeEnvironment.getApplication();
        // As RemoteHome registers the handler for push messages.
        NotificationsManager.handleNotifications(context, "sender", PushNotificationHandler.class);

        // As the push service delivers a message: the receiver hands its extras to the handler.
        Intent push = new Intent(NotificationsBroadcastReceiver.ACTION_RECEIVE)
                .putExtra("message", "Front door opened#ABCDEFGHIJ0123456789!3");
        new NotificationsBroadcastReceiver().onReceive(context, push);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("AdvisorSync", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Front door opened", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Front door opened", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
