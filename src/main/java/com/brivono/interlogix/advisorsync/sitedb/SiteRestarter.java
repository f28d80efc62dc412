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
 * Reloads the stored row for the current AIO serial into appPrefs, then schedules the splash
 * screen one second ahead and ends the process.
 */
public class SiteRestarter {



    public static void restartApp() {


        SiteDetailsDao bsSitedetailsTable = AdvisorDatabase.getInstance(AdvisorApp.getAppContext()).getSiteDetailsTable();
        DebugLog.logInfo("TableSensors"," Globals.appPrefs.getcurrentAIOSerialNo() "+AppGlobals.appPrefs.getCurrentAioSerialNo());

        // The serial is trimmed, so a stored value with surrounding spaces still matches. An empty
        // result makes get(0) throw before the alarm is set, so no restart happens.
        List<EventDetails> addSiteBean = bsSitedetailsTable.findBySerialNo(AppGlobals.appPrefs.getCurrentAioSerialNo().trim());
        applySiteDetails(addSiteBean, 0);


        Intent restartApplicationIntent = new Intent(AdvisorApp.getAppContext(), SplashScreen_Keyfob.class);
        restartApplicationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT with the fixed request code replaces any earlier matching pending
        // intent, so repeated calls leave one scheduled relaunch.
        PendingIntent restartPendingIntent = PendingIntent.getActivity(AdvisorApp.getAppContext(), 123456, restartApplicationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) AdvisorApp.getAppContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm must be registered before System.exit below, because the system holds it after
        // the process is gone. It is the only thing that relaunches the app.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartPendingIntent);

        DebugLog.logInfo("TableSensors"," addSiteBean.getPanelSerialNo "+addSiteBean.size()+" :: "+addSiteBean.get(0).getSummary());

        System.exit(0);

    }

    /**
     * Copies row i into appPrefs field by field. i must be a valid index in addSiteBean.
     */
    public static void applySiteDetails(List<EventDetails> addSiteBean, int i) {

        AppGlobals.appPrefs.setDateText(addSiteBean.get(i).getDateText());
        AppGlobals.appPrefs.setSummary(addSiteBean.get(i).getSummary());
        AppGlobals.appPrefs.setTimeText(addSiteBean.get(i).getTimeText());
        AppGlobals.appPrefs.setUserName(addSiteBean.get(i).getUserName());
        AppGlobals.appPrefs.setUserCode(addSiteBean.get(i).getUserCode());
        AppGlobals.appPrefs.setSourceName(addSiteBean.get(i).getSourceName());
        AppGlobals.appPrefs.setSourceId(addSiteBean.get(i).getSourceId());
        AppGlobals.appPrefs.setZoneNumber(addSiteBean.get(i).getZoneNumber());
        AppGlobals.appPrefs.setZoneName(addSiteBean.get(i).getZoneName());
        AppGlobals.appPrefs.setPartitionNumber(addSiteBean.get(i).getPartitionNumber());
        AppGlobals.appPrefs.setPartitionName(addSiteBean.get(i).getPartitionName());
        AppGlobals.appPrefs.setEventCode(addSiteBean.get(i).getEventCode());
        AppGlobals.appPrefs.setEventType(addSiteBean.get(i).getEventType());
        AppGlobals.appPrefs.setEventId(addSiteBean.get(i).getEventId());
        AppGlobals.appPrefs.setEventGroup(addSiteBean.get(i).getEventGroup());
        // parseInt throws NumberFormatException on a null or non-numeric string. The fields above
        // are already written when it does.
        AppGlobals.appPrefs.setSubject(Integer.parseInt(addSiteBean.get(i).getSubject()));
        AppGlobals.appPrefs.setSubjectName(Integer.parseInt(addSiteBean.get(i).getSubjectName()));
        AppGlobals.appPrefs.setUnitNumber(addSiteBean.get(i).getUnitNumber());
        // parseBoolean gives true only for "true", ignoring case. Null or any other text gives
        // false.
        AppGlobals.appPrefs.setUnitName(Boolean.parseBoolean(addSiteBean.get(i).getUnitName()));
        AppGlobals.appPrefs.setAccessCode(Boolean.parseBoolean(addSiteBean.get(i).getAccessCode()));
        AppGlobals.appPrefs.setKeypad(Boolean.parseBoolean(addSiteBean.get(i).getKeypad()));
        AppGlobals.appPrefs.setKeypadName(Boolean.parseBoolean(addSiteBean.get(i).getKeypadName()));
        AppGlobals.appPrefs.setChannel(addSiteBean.get(i).getChannel());
        AppGlobals.appPrefs.setRegion(addSiteBean.get(i).getRegion());
        AppGlobals.appPrefs.setRegionName(Boolean.parseBoolean(addSiteBean.get(i).getRegionName()));
        AppGlobals.appPrefs.setStatus(Boolean.parseBoolean(addSiteBean.get(i).getStatus()));
        AppGlobals.appPrefs.setStatusText(Boolean.parseBoolean(addSiteBean.get(i).getStatusText()));
        AppGlobals.appPrefs.setComment(addSiteBean.get(i).getComment());
        AppGlobals.appPrefs.setDetail(addSiteBean.get(i).getDetail());
        AppGlobals.appPrefs.setNote(Boolean.parseBoolean(addSiteBean.get(i).getNote()));
        AppGlobals.appPrefs.setEventGroupName(addSiteBean.get(i).getEventGroupName());

    }

}
