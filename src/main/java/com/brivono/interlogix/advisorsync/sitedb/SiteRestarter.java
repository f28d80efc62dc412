/*
 * Restores the stored settings for the site whose serial is currently in prefs, then relaunches
 * the app from its splash screen. restartApp looks up that site's rows through SiteDetailsDao and
 * copies the first row into prefs with applySiteDetails. It then sets a one-shot alarm and kills
 * the process, so the splash screen starts in a fresh process that reads the restored prefs. The
 * prefs writes and the alarm both come before System.exit, because nothing after that call runs.
 */
package com.brivono.interlogix.advisorsync.sitedb;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.model.EventDetails;

import java.util.List;

/**
 * Reloads the stored row for the current AIO serial into prefs, then schedules the splash
 * screen one second ahead and ends the process.
 */
public class SiteRestarter {



    public static void restartApp() {


        // Gets the shared database instance from the application context, since this static method
        // has no context of its own.
        SiteDetailsDao siteDetailsTable = AdvisorDatabase.getInstance(AdvisorApp.getAppContext()).getSiteDetailsTable();
        DebugLog.logInfo("TableSensors"," Globals.appPrefs.getcurrentAIOSerialNo() "+AppGlobals.prefs.getAiSerialNo());

        // The serial is trimmed before the lookup. Index 0 is then read here and in the log below,
        // so at least one row must match.
        List<EventDetails> addSiteBean = siteDetailsTable.findBySerialNo(AppGlobals.prefs.getAiSerialNo().trim());
        applySiteDetails(addSiteBean, 0);


        Intent restartApplicationIntent = new Intent(AdvisorApp.getAppContext(), SplashScreen_Keyfob.class);
        restartApplicationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT cancels any pending intent already held under this fixed request
        // code before making a new one, so only this restart is scheduled.
        PendingIntent restartPendingIntent = PendingIntent.getActivity(AdvisorApp.getAppContext(), 123456, restartApplicationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) AdvisorApp.getAppContext().getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device. The alarm is held by the system,
        // so it still fires after this process has ended.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartPendingIntent);

        DebugLog.logInfo("TableSensors"," addSiteBean.getPanelSerialNo "+addSiteBean.size()+" :: "+addSiteBean.get(0).getSummary());

        System.exit(0);

    }

    /**
     * Copies row i into prefs field by field. i must be a valid index in addSiteBean.
     */
    public static void applySiteDetails(List<EventDetails> addSiteBean, int i) {

        // The serial in prefs is overwritten with the summary value of the chosen row.
        AppGlobals.prefs.setAiSerialNo(addSiteBean.get(i).getSummary());
        AppGlobals.prefs.setWlanMac(addSiteBean.get(i).getDateText());
        AppGlobals.prefs.setBtMac(addSiteBean.get(i).getTimeText());
        AppGlobals.prefs.setStrongPassword(addSiteBean.get(i).getUserName());
        AppGlobals.prefs.setPin(addSiteBean.get(i).getUserCode());
        AppGlobals.prefs.setLocalIp(addSiteBean.get(i).getSourceName());
        AppGlobals.prefs.setPanelVersion(addSiteBean.get(i).getSourceId());
        AppGlobals.prefs.setIp(addSiteBean.get(i).getZoneNumber());
        AppGlobals.prefs.setCode(addSiteBean.get(i).getZoneName());
        AppGlobals.prefs.setPingIp(addSiteBean.get(i).getPartitionNumber());
        AppGlobals.prefs.setMac(addSiteBean.get(i).getPartitionName());
        AppGlobals.prefs.setBtName(addSiteBean.get(i).getEventCode());
        AppGlobals.prefs.setTag(addSiteBean.get(i).getEventType());
        AppGlobals.prefs.setStreamFormat(addSiteBean.get(i).getEventId());
        AppGlobals.prefs.setResolutionType(addSiteBean.get(i).getEventGroup());
        // Integer.parseInt throws NumberFormatException on null or non-numeric text such as "abc".
        // Setters already called stay applied, and the later ones are skipped.
        AppGlobals.prefs.setMode(Integer.parseInt(addSiteBean.get(i).getSubject()));
        AppGlobals.prefs.setBackground(Integer.parseInt(addSiteBean.get(i).getSubjectName()));
        AppGlobals.prefs.setMsisdn(addSiteBean.get(i).getUnitNumber());
        // Boolean.parseBoolean returns true only for "true", ignoring case. Any other text,
        // including null, yields false.
        AppGlobals.prefs.setAutoKeyfob(Boolean.parseBoolean(addSiteBean.get(i).getUnitName()));
        AppGlobals.prefs.setKeyfob(Boolean.parseBoolean(addSiteBean.get(i).getAccessCode()));
        AppGlobals.prefs.setCellular(Boolean.parseBoolean(addSiteBean.get(i).getKeypad()));
        AppGlobals.prefs.setRemote(Boolean.parseBoolean(addSiteBean.get(i).getKeypadName()));
        AppGlobals.prefs.setEthMac(addSiteBean.get(i).getChannel());
        AppGlobals.prefs.setImei(addSiteBean.get(i).getRegion());
        AppGlobals.prefs.setFirstRun(Boolean.parseBoolean(addSiteBean.get(i).getRegionName()));
        AppGlobals.prefs.setDollar(Boolean.parseBoolean(addSiteBean.get(i).getStatus()));
        AppGlobals.prefs.setEula(Boolean.parseBoolean(addSiteBean.get(i).getStatusText()));
        AppGlobals.prefs.setLaunch(addSiteBean.get(i).getComment());
        AppGlobals.prefs.setPing(addSiteBean.get(i).getDetail());
        AppGlobals.prefs.setSensorNotification(Boolean.parseBoolean(addSiteBean.get(i).getNote()));
        AppGlobals.prefs.setSiteName(addSiteBean.get(i).getEventGroupName());

    }

}
