package com.brivono.interlogix.advisorsync.HomeAutomation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.standin.PanelStandIn;
import com.brivono.interlogix.advisorsync.testing.AppFlow;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dealer info, help and about (issue 13): from the home screen's logo and back. */
@RunWith(RobolectricTestRunner.class)
public class DealerInfoTest {

    private PanelStandIn panel;

    @Before
    public void setUp() throws Exception {
        PanelXmlClient.resetGlobals();
        AppGlobals.dealerName = "";
        panel = new PanelStandIn().start(8181);
    }

    @After
    public void tearDown() {
        panel.stop();
        PanelXmlClient.resetGlobals();
    }

    @Test
    public void logoShowsTheDealerThenHelpAndAboutAndCloseGoesHome() {
        Activity home = AppFlow.loginToHome(PanelStandIn.USER_PIN);
        assertEquals(RemoteHome.class, home.getClass());
        HomeWait.settle();

        AppFlow.click(home, R.id.btnLogo);
        Activity dealer = AppFlow.expect(DealerInfo.class);
        assertEquals("Loopback Security", text(dealer, R.id.dealerInfo_txtView_namesLine1));
        assertEquals("555-0100", text(dealer, R.id.dealerInfo_txtView_phoneNo1));
        assertEquals("www.example.com", text(dealer, R.id.dealerInfo_txtView_webLine1));

        AppFlow.click(dealer, R.id.btnHelp);
        Activity help = AppFlow.expect(Help.class);
        ExpandableListView topics = help.findViewById(R.id.ExpandableListView01);
        assertEquals(8, topics.getExpandableListAdapter().getGroupCount());
        // the channels topic follows the stored connection modes (AppFlow turned Bluetooth off)
        assertEquals("[Wifi, GPRS, 3G or LTE]", topics.getExpandableListAdapter().getChild(2, 0).toString());

        AppFlow.click(help, R.id.btnInfo);
        Activity about = AppFlow.expect(About.class);
        assertEquals(4, ((ListView) about.findViewById(R.id.aboutList)).getAdapter().getCount());
        AppFlow.click(about, R.id.btnClose);
        assertTrue(about.isFinishing());
        AppFlow.click(help, R.id.btnClose);
        assertTrue(help.isFinishing());

        // Close returns to the home screen of the connection type (the local link: remote home)
        AppFlow.click(dealer, R.id.btnClose);
        assertTrue(dealer.isFinishing());
        AppFlow.expect(RemoteHome.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
