/*
 * Holds six on/off notification flags, all false by default, read and written through paired
 * getters and setters. The panel id is not stored: getPanelId reads it from
 * AppGlobals.currentPanel on each call. Reading or writing notifyOthers also writes a DebugLog
 * entry.
 */
package com.brivono.interlogix.advisorsync.model;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.logging.DebugLog;

import java.io.Serializable;

/**
 * Represents the General Notification settings.
 *
 */
public class NotificationSettings implements Serializable, Cloneable
{
    /**
     * Define TAG for logging information
     */
    String logTag = "EventSettingsDetailsBean";

    /**
     * Every flag starts off until its setter turns it on.
     */
    private boolean eventsEnabled = false;
    private boolean historyEnabled = false;
    private boolean silenced = false;
    private boolean pushEnabled = false;
    private boolean autoSync    = false;

    private boolean notifyOthers = false;

    /**Default Constructor*/
    public NotificationSettings()
    {

    }

    /**
     * Needs AppGlobals.currentPanel to be set when called. Every instance therefore reports the
     * same id, and that id changes whenever the current panel does.
     */
    public String getPanelId() {
        return AppGlobals.currentPanel.getPanelId();
    }

    public void setEventsEnabled(boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }

    public void setHistoryEnabled(boolean historyEnabled) {
        this.historyEnabled = historyEnabled;
    }

    public boolean getEventsEnabled() {
        return eventsEnabled;
    }

    public void setSilenced(boolean silenced) {
        this.silenced = silenced;
    }

    public boolean getHistoryEnabled() {
        return historyEnabled;
    }

    /**
     * super.clone copies each field. Since the fields are booleans plus the log tag string, the
     * copy's flags change independently of the original's.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {

        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return o;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public boolean getSilenced() {
        return silenced;
    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    public boolean getPushEnabled() {
        return pushEnabled;
    }

    public void setNotifyOthers(boolean notifyOthers) {
        this.notifyOthers = notifyOthers;
        // Logs the new value on each write, paired with the log line in the getter.
        DebugLog.logInfo(logTag, "notifyOthers : " +notifyOthers);
    }

    public boolean getAutoSync() {
        return autoSync;
    }

    public boolean getNotifyOthers() {
        DebugLog.logInfo( logTag , "notifyOthers  isnotifyOthers : " +notifyOthers);
        return notifyOthers;
    }
}
