package com.brivono.interlogix.advisorsync.Globals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The codes the screens share mean what ErrorMessages says, and the network checks follow the network in use. */
@RunWith(RobolectricTestRunner.class)
public class AppGlobalsTest {

    @Test
    public void sharedCodesReadAsErrorMessagesSays() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull("AdvisorApp sets appContext", AppGlobals.appContext);
        ErrorMessages messages = ErrorMessages.getInstance();
        assertEquals(context.getString(R.string.error_success), messages.getErrorMessage(Integer.parseInt(AppGlobals.successCode)));
        assertEquals(context.getString(R.string.error_operation_failed), messages.getErrorMessage(Integer.parseInt(AppGlobals.failStatus)));
        // "sent" and "reply OK" are one code, under all their names
        assertEquals(AppGlobals.successCode, AppGlobals.requestSent);
        assertEquals(AppGlobals.successCode, AppGlobals.okResponse);
        assertEquals(AppGlobals.successCode, Globals.responseSuccess);
        // a mode over several partitions is "MIXED_" + the mode; the dialogs test "DISARM"
        assertEquals(AppGlobals.modeStay, AppGlobals.comingFromArmStay.substring(6));
        assertEquals("DISARM", AppGlobals.modeDisarm);
        // a name both classes know is one field
        AppGlobals.comingFrom = AppGlobals.modeAway;
        assertEquals(AppGlobals.modeAway, Globals.comingFrom);
    }

    @Test
    public void networkChecksFollowTheNetworkInUse() {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();

        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, wifi);
        assertTrue(AppGlobals.isWifiConnected(activity));
        assertFalse(AppGlobals.isCellularConnected(activity));
        assertTrue(AppGlobals.isInternetReachable(context));

        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, cellular);
        assertTrue(AppGlobals.isCellularConnected(activity));
        assertFalse(AppGlobals.isWifiConnected(activity));
        assertFalse("not validated", AppGlobals.isInternetReachable(context));

        shadowOf(cm).setDefaultNetworkActive(false);
        assertFalse(AppGlobals.isConnected(activity));
        assertFalse(AppGlobals.isInternetReachable(context));
    }
}
