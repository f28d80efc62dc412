// Stand-in for the Android support library's NotificationCompat (support-compat), with the members
// the app calls. Not the library: each call is handed on to the platform's
// android.app.Notification.Builder, so a real notification is built and posted.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

/**
 * Unlike the library, whose Builder(Context) sets no channel, on API 26 and later this stub
 * creates the "default" channel (default importance) when it is missing and builds on it, so the
 * notification is shown there.
 */
public class NotificationCompat {

    /** Channel used on API 26 and later, where a notification without one is not shown. */
    static final String DEFAULT_CHANNEL_ID = "default";

    public static class Builder {
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                    manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
                            "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
                }
                builder = new Notification.Builder(context, DEFAULT_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setNumber(int number) {
            builder.setNumber(number);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setVibrate(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setLights(int argb, int onMs, int offMs) {
            builder.setLights(argb, onMs, offMs);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setStyle(Style style) {
            // A null style throws NullPointerException here, while the library accepts null and
            // clears the style.
            builder.setStyle(style.toPlatform());
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    public abstract static class Style {
        abstract Notification.Style toPlatform();
    }

    public static class BigTextStyle extends Style {
        private CharSequence bigText;

        public BigTextStyle bigText(CharSequence text) {
            bigText = text;
            return this;
        }

        @Override
        Notification.Style toPlatform() {
            return new Notification.BigTextStyle().bigText(bigText);
        }
    }
}
