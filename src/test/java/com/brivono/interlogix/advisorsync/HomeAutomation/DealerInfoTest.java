package com.brivono.interlogix.advisorsync.HomeAutomation;

import static com.brivono.interlogix.advisorsync.testing.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.brivono.interlogix.advisorsync.KeyfobActivities.AgreementActivity;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.testing.PanelTest;
import com.brivono.interlogix.advisorsync.testing.ExitGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Dealer info, help and about, and Help's clear data: from the home screen's logo. */
@RunWith(RobolectricTestRunner.class)
public class DealerInfoTest extends PanelTest {

    @Test
    public void logoShowsTheDealerThenHelpAndAboutAndCloseGoesHome() {
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        // The result is plain RemoteHome rather than the mixed home, because the user PIN gives a
        // one-partition home.
        assertEquals(RemoteHome.class, home.getClass());

        AppFlow.click(home, R.id.btnLogo);
        Activity dealer = AppFlow.expect(DealerInfo.class);
        assertEquals("Loopback Security", text(dealer, R.id.dealerInfo_txtView_namesLine1));
        assertEquals("555-0100", text(dealer, R.id.dealerInfo_txtView_phoneNo1));
        assertEquals("www.example.com", text(dealer, R.id.dealerInfo_txtView_webLine1));

        AppFlow.click(dealer, R.id.btnHelp);
        Activity help = AppFlow.expect(Help.class);
        ExpandableListView topics = help.findViewById(R.id.ExpandableListView01);
        // There are eight topic groups, and the channels topic is group 2, whose first child is
        // the list of connection modes.
        assertEquals(8, topics.getExpandableListAdapter().getGroupCount());
        // the channels topic follows the stored connection modes (AppFlow turned Bluetooth off)
        assertEquals("[Wifi, GPRS, 3G or LTE]", topics.getExpandableListAdapter().getChild(2, 0).toString());

        AppFlow.click(help, R.id.btnInfo);
        Activity about = AppFlow.expect(About.class);
        assertEquals(4, ((ListView) about.findViewById(R.id.aboutList)).getAdapter().getCount());
        AppFlow.click(about, R.id.btnClose);
        // Close on About and then on Help only finishes each screen, leaving the dealer screen
        // beneath for its own Close.
        assertTrue(about.isFinishing());
        AppFlow.click(help, R.id.btnClose);
        assertTrue(help.isFinishing());

        // Close returns to the home screen of the connection type (the local link: remote home)
        AppFlow.click(dealer, R.id.btnClose);
        assertTrue(dealer.isFinishing());
        // The dealer screen does more than finish: a new RemoteHome must start.
        AppFlow.expect(RemoteHome.class);
    }

    @Test
    public void helpUninstallClearsTheAppDataAndTheNextLaunchStartsWithTheAgreement() {
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        Activity dealer = AppFlow.clickTo(home, R.id.btnLogo, DealerInfo.class);
        Activity help = AppFlow.clickTo(dealer, R.id.btnHelp, Help.class);

        AppFlow.click(help, R.id.btnUninstall);
        try {
            // Confirming clears the data and calls System.exit, which ExitGuard turns into
            // AppExit. idle runs the queued work so that the exit is raised here, and reaching
            // fail means it never came.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppFlow.idle(0);
            fail("the app did not end");
        } catch (ExitGuard.AppExit expected) {
            // the app's System.exit
        }
        // The toast is shown before the exit, so it can still be read after the exception is
        // caught.
        assertEquals(help.getString(R.string.uninstall_successful), ShadowToast.getTextOfLatestToast());
        AppFlow.assertDataCleared();
        Intent relaunch = AppFlow.nextStarted();
        assertEquals(SplashScreen_Keyfob.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch targets the keyfob splash with EXIT set to true.
        assertTrue(relaunch.getBooleanExtra("EXIT", false));

        // the next launch starts from the first run: the agreement, then the registration
        AppFlow.launchApp();
        Activity splash = AppFlow.acceptAgreement(AppFlow.expect(AgreementActivity.class));
        // The serial-number field shows the splash is on the registration form, so the cleared
        // data made this launch a first run again.
        assertNotNull(splash.findViewById(R.id.serialno1Edittext));
    }
}
