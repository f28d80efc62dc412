// Stand-in for the Azure Notification Hubs client's NotificationHub (constructor and register). Not
// the library: it contacts no hub; the registration (hub name, device handle, tags) is recorded in
// the app's preferences.
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

public class NotificationHub {

    static final String PREFERENCES = "com.microsoft.windowsazure.messaging.NotificationHub";

    private final String notificationHubPath;
    private final String connectionString;
    private final Context context;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        this.notificationHubPath = notificationHubPath;
        this.connectionString = connectionString;
        this.context = context;
    }

    /** register: records the device handle and tags for this hub and returns the registration id. */
    public String register(String pnsHandle, String... tags) throws Exception {
        if (pnsHandle == null || pnsHandle.isEmpty()) {
            throw new IllegalArgumentException("pnsHandle");
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String registrationId = preferences.getString(notificationHubPath + ".registrationId", null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
        }
        preferences.edit()
                .putString(notificationHubPath + ".registrationId", registrationId)
                .putString(notificationHubPath + ".pnsHandle", pnsHandle)
                .putStringSet(notificationHubPath + ".tags", new HashSet<>(Arrays.asList(tags)))
                .commit();
        return registrationId;
    }
}
