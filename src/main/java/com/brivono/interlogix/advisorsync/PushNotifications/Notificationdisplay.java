/*
 * Handles a tapped push notification. The activity reads the message and origin extras set by
 * PushNotificationHandler. If the message carries a 20-character serial after a '#', it loads that
 * site's stored details through the site database and SiteRestarter. The msg_commingfrom extra
 * then picks the path: "closedpanel" relaunches the keyfob splash screen as a fresh task.
 * "differentpanel" compares the connected panel's serial with AppGlobals.closedPanelSerialNo and,
 * on a match, tears the session down, resets the shared AppGlobals values and relaunches. The
 * state it changes lives in AppGlobals, which other screens read.
 */
package com.brivono.interlogix.advisorsync.PushNotifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.sitedb.SiteDetailsDao;
import com.brivono.interlogix.advisorsync.sitedb.SiteRestarter;

import java.util.ArrayList;

public class Notificationdisplay extends ExitMenuActivity
{
    /**
     * Set to this activity in onCreate, and used as the Context for the database lookup and for
     * starting the splash screen.
     */
    Context context;
    /**
     * Hold the pieces of Notification_msg: hashParts is the message split on '#', and fieldParts
     * is the text after the first '#' split on '!', whose first piece is the panel serial.
     */
    String[] hashParts, fieldParts;
    /**
     * The site database handle and its site-details table, fetched in onCreate only when a
     * Notification_msg extra is present.
     */
    SiteDetailsDao dataStore;
    AdvisorDatabase dataManager;

    // Resets the shared application state to its defaults.
    private void resetGlobalsToDefaults() {

        // Counters and state flags go back to 0 and text values to empty, so no command, response
        // or selection carries into the next session.
        AppGlobals.exitState=0;
        AppGlobals.armingState = 0;
        AppGlobals.disarmingState = 0;
        AppGlobals.bypassState = 0;
        AppGlobals.statusRequestState = 0;
        AppGlobals.zoneRequestState = 0;
        AppGlobals.partitionRequestState = 0;
        AppGlobals.lastResponse = "";
        AppGlobals.pendingCommand = 0;
        AppGlobals.isCommandPending = false;
        AppGlobals.screenState = 0;
        AppGlobals.isFirstLaunch = true;
        AppGlobals.zoneCount = 0;
        AppGlobals.partitionCount = 0;
        AppGlobals.userCount = 0;
        AppGlobals.sensorCount = 0;
        AppGlobals.outputCount = 0;
        AppGlobals.keyfobCount = 0;
        AppGlobals.connectionState = 0;
        AppGlobals.loginAttempts = 0;
        AppGlobals.currentScreen = "";
        AppGlobals.alarmState = 0;
        AppGlobals.troubleState = 0;
        AppGlobals.selectedZone = 0;
        AppGlobals.selectedPartition = 0;

        // From here several values are restored to fixed non-empty defaults rather than cleared,
        // so code reading them after a reset still gets a usable code, port or timeout.
        AppGlobals.commandCode = "10";
        AppGlobals.panelResponse = "";
        AppGlobals.siteName = "";
        AppGlobals.siteDescription = "";
        AppGlobals.panelType = 0;
        AppGlobals.panelVersion = "";
        AppGlobals.panelDate = "";
        AppGlobals.panelTime = "";
        AppGlobals.zoneName = "";
        AppGlobals.partitionName = "";
        AppGlobals.userName = "";
        AppGlobals.userCode = "";
        AppGlobals.eventText = "";
        AppGlobals.eventTime = "";
        AppGlobals.alarmText = "";
        AppGlobals.troubleText = "";
        AppGlobals.armAwayCode = "ARMAWAY";
        AppGlobals.armStayCode = "ARMSTAY";
        AppGlobals.disarmCode = "DISARM";
        AppGlobals.statusCode = "8";
        AppGlobals.isSiteLoaded = false;
        AppGlobals.panelPort = "18909";
        AppGlobals.panelAccountCode = "97";
        AppGlobals.responseTimeoutMs = 15000;
        AppGlobals.responseCount = 0;
        AppGlobals.receivedData = "";
        AppGlobals.receivedLength = 0;
        AppGlobals.isDataReceived = false;
        AppGlobals.pollDelayMs = 200;
        AppGlobals.isPolling = false;
        AppGlobals.activeSiteId = "";
        AppGlobals.defaultPin = "1234";
        AppGlobals.maxPinLength = 12;
        AppGlobals.isAutoConnect = true;
        AppGlobals.packetIndex = 0;
        AppGlobals.packetHeader = "vv";
        // A value of -1 lies outside any 0-based list position, so no entry is selected after the
        // reset.
        AppGlobals.selectedIndex = -1;
        AppGlobals.bufferSize = 2048;
        AppGlobals.sequenceNumber = 0;
        AppGlobals.ackCount = 0;
        AppGlobals.nakCount = 0;
        AppGlobals.buttonPressState = 0;
        AppGlobals.buttonOneCode = "76";
        AppGlobals.buttonOneState = 0;
        AppGlobals.buttonTwoCode = "77";
        AppGlobals.buttonTwoState = 0;
        AppGlobals.buttonThreeCode = "78";
        AppGlobals.buttonThreeState = 0;
        AppGlobals.buttonFourCode = "79";
        AppGlobals.buttonFourState = 0;
        AppGlobals.panicCode = "92";
        AppGlobals.panicState = 0;
        AppGlobals.activePartition = 1;
        AppGlobals.zoneIndex = 0;
        AppGlobals.partitionIndex = 0;
        AppGlobals.userIndex = 0;
        AppGlobals.messageIndex = 0;
        // intrusionZones gets a fresh list, while alarmPartitions is emptied in place. Any holder
        // of the old alarmPartitions reference therefore also sees it empty, and this call needs
        // alarmPartitions to be non-null.
        AppGlobals.intrusionZones = new ArrayList<>();
        AppGlobals.armedPartitions = 0;
        AppGlobals.alarmPartitions.clear();
        AppGlobals.readyPartitions = 0;
        AppGlobals.bypassedZones = 0;
        AppGlobals.openZones = 0;
        AppGlobals.pageNumber = 1;

        AppGlobals.retryCount = 0;
        AppGlobals.serverAddress = "";
        AppGlobals.serverPort = "8180";
        AppGlobals.loginName = "";
        AppGlobals.loginPassword = "";
        AppGlobals.accountId = "";
        AppGlobals.deviceToken = "";
        AppGlobals.registrationId = "";
        AppGlobals.siteId = "";
        AppGlobals.panelId = "";
        AppGlobals.panelPassword="";
        AppGlobals.isLoggedIn = false;
        AppGlobals.sessionToken = "";
        AppGlobals.loginState = 0;
        AppGlobals.demoUserName = "installerdemo";
        AppGlobals.panelConnection = null;
        AppGlobals.connectionAttempts = 0;
        AppGlobals.lastError = "";
        AppGlobals.isReconnecting = false;
        AppGlobals.isConnecting = false;

        AppGlobals.isDisconnecting = false;
        AppGlobals.notificationCount = 0;
        AppGlobals.isNotificationShown = false;
        AppGlobals.notificationText = "";
        AppGlobals.isFirmwareChecked = false;
        // partitions becomes null rather than an empty list, so code reading it after a reset must
        // check for null.
        AppGlobals.partitions = null;
        AppGlobals.isUpdateAvailable = false;
        AppGlobals.isUpdating = false;
        AppGlobals.panelProductName = "Advisor One";
        AppGlobals.rememberPassword = "no";
        AppGlobals.selectedSiteIndex = -1;
        AppGlobals.firmwareNotifications = new ArrayList<>();
        AppGlobals.isFirmwareUpdateShown = false;
        AppGlobals.isFirmwareUpdateRequired = false;
        AppGlobals.defaultInstallerCode = "123456";
        AppGlobals.isInstallerMode = false;
        AppGlobals.notificationFlag = 0;
        // 60*60*1000 is 3,600,000 ms, one hour; the same value is used for the idle and keyfob
        // timeouts below.
        AppGlobals.sessionTimeoutMs = 60*60*1000;
        AppGlobals.idleTimeoutMs = 60*60*1000;
        AppGlobals.timeoutMessage = "";
        AppGlobals.timeoutCount = 0;
        AppGlobals.isTimedOut = false;
        AppGlobals.keyfobSessionTimeoutMs = 60*60*1000;
        AppGlobals.keyfobIdleTimeoutMs = 60*60*1000;
        AppGlobals.isAppInBackground = false;
        AppGlobals.isScreenLocked = false;
        AppGlobals.isDialogShown = false;
        AppGlobals.isExitRequested = false;
        AppGlobals.isRestarting = false;
        AppGlobals.isSoundEnabled = true;
        AppGlobals.voiceCommand = "";
        AppGlobals.isVoiceEnabled = false;
        AppGlobals.voiceResult = "";
        AppGlobals.voiceLanguage = "";
        AppGlobals.exitDelaySeconds = "0";
        AppGlobals.entryDelaySeconds = "60";
        AppGlobals.isDelayActive = false;
        AppGlobals.countdownValue = "0";
        AppGlobals.countdownText = "";
        AppGlobals.countdownTitle = "";
        AppGlobals.countdownPartition = "";
        AppGlobals.isCountdownRunning = false;
        AppGlobals.isCountdownPaused = false;
        AppGlobals.isCountdownCancelled = false;
        AppGlobals.isArmingAway = false;
        AppGlobals.isArmingStay = false;
        // Like isFirstLaunch above, isFirstSync returns to true, so the next session runs as a
        // first start.
        AppGlobals.isFirstSync = true;
        AppGlobals.isSyncRunning = false;
        AppGlobals.syncMessage = "";
        AppGlobals.isSyncComplete = false;
        AppGlobals.cancelButtonText = "PRESS TO CANCEL";
        AppGlobals.cancelState = 0;

        AppGlobals.isCommandPending= false;

    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout is set first, so the activity shows its own screen when none of the branches
        // below start another activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificationdisplay);
        context=this;
        Bundle bundle=getIntent().getExtras();
        // The site lookup runs only when the message extra exists. The message has the form
        // text#serial!rest; for example, "Zone alarm#ABCDEFGHIJ0123456789!x" gives the serial
        // ABCDEFGHIJ0123456789.
        if (bundle.getString("Notification_msg")!=null){

               String splitmsg= bundle.getString("Notification_msg");
            try
            {
                // Any failure in the split or the lookup, such as a message with nothing after
                // '#', is caught and printed, and the routing below still runs.
                dataManager = AdvisorDatabase.getInstance(context);
                dataStore = dataManager.getSiteDetailsTable();
                if (splitmsg.contains("#"))
                {
                    hashParts = splitmsg.split("#");
                    fieldParts = hashParts[1].trim().split("!");

                    // Only a 20-character first field is treated as a serial; any other length
                    // skips the site lookup.
                    if(fieldParts[0].trim().length()==20)
                    {
                        // The site record found by serial number is passed to
                        // SiteRestarter.applySiteDetails with 0 as its second argument.
                        SiteRestarter.applySiteDetails(dataStore.findBySerialNo(fieldParts[0].trim()),0);
                    }



                }
            }
            catch (Exception e)
            {e.printStackTrace();}
        }

        // PushNotificationHandler sets msg_commingfrom to either "closedpanel" or
        // "differentpanel"; any other value leads to neither branch below.
        String msg_comming=bundle.getString("msg_commingfrom");
        DebugLog.logInfo("msg_commingfrom ", " msg_commingfrom  "+msg_comming+" newmessage[0]  ");
        if(msg_comming.equals("closedpanel"))
        {
            // A closed-panel notification restarts the app at the keyfob splash screen. NEW_TASK
            // with CLEAR_TASK discards the existing activity stack, so Back cannot return to old
            // screens.
            Intent intent =new Intent(context,SplashScreen_Keyfob.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK).
                    setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

            context.startActivity(intent);
        }else if(msg_comming.equals("differentpanel")){DebugLog.logInfo("exit","exit"+AppGlobals.connectionState);
            // The notification flag is cleared before the connection check, so it is reset whether
            // or not the session is torn down.
            AppGlobals.notificationFlag=0;
            // The serial check needs a live connection; when connectionState is anything other
            // than 1, the activity just stays on its own layout.
            if (AppGlobals.connectionState == 1)
            {
                // Reads the connected panel's info and extracts its serial number through
                // panelHelper.
                String panelInfo = AppGlobals.panelHelper.readPanelInfo();
                String siteSerialNo = AppGlobals.panelHelper.extractSerialNo(panelInfo);

                // compareTo returns 0 only for equal strings, so teardown runs only when the
                // connected panel is the one recorded in closedPanelSerialNo.
                if (siteSerialNo.compareTo(AppGlobals.closedPanelSerialNo) == 0)
                {


                    // Teardown order: forget the active site, disconnect, mark the exit, close the
                    // site database, reset all globals, then relaunch. resetGlobalsToDefaults comes after
                    // the close calls because it nulls panelConnection.
                    AppGlobals.activeSite = null;
                    AppGlobals.activeSiteId = "";

                    if (AppGlobals.panelConnection != null)
                    {
                        AppGlobals.panelConnection.disconnect();
                    }
                    AppGlobals.exitState = - 1;

                    if (AppGlobals.siteDatabase != null)
                    {
                        AppGlobals.siteDatabase.close();
                    }

                    resetGlobalsToDefaults();
                    // Unlike the closed-panel branch, this relaunch sets only the task flags, with
                    // no MAIN action or launcher category.
                    Intent intent =new Intent(context,SplashScreen_Keyfob.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            }
        }

    }

}
