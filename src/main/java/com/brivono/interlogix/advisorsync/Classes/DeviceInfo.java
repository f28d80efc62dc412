package com.brivono.interlogix.advisorsync.Classes;

import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;

/**
 * The phone the app runs on.
 */
public class DeviceInfo {

    /** The device's id (Android id), sent with requests that name the device. */
    public String getDeviceId() {
        return Settings.Secure.getString(AdvisorApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The device's serial as the system reports it. */
    public String getSerial() {
        return Build.SERIAL;
    }

    public boolean isPortrait() {
        return AdvisorApp.getAppContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }
}
