/*
 * Stores one row of notification flags per panel serial in SQLite, writing each boolean of a
 * NotificationSettings as 1 or 0 and reading it back as true only for 1. createTable defines the
 * row with panelSerialno as primary key. insertSettings adds a row and updateSettings rewrites the
 * flags of the row whose serial matches the settings' panel id. getSettings loads the row for the
 * serial held in prefs through queryCurrentSettings, maps it with readSettings and closes the
 * cursor itself. Insert, update and query use the table name given to the constructor, while
 * createTable names its table directly.
 */
package com.brivono.interlogix.advisorsync.sitedb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.model.NotificationSettings;

public class EventSettingsDao {
    private String tag =  EventSettingsDao.class.getSimpleName();
    private SQLiteDatabase database;
    private String tableName;

    public EventSettingsDao(SQLiteDatabase database, String tableName) {
        this.tableName = tableName;
        this.database = database;
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, or -1 when the insert fails, for example when
     * a row with the same panelSerialno already exists, since that column is the primary key.
     */
    public long insertSettings(NotificationSettings settings) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("panelSerialno", settings.getPanelId());
        contentValues.put("notifyOnAllEvents", settings.getEventsEnabled() ? 1 : 0);
        contentValues.put("notifyOnSensorActivity", settings.getHistoryEnabled() ? 1 : 0);
        contentValues.put("notifyOnSystemConfiguration", settings.getSilenced() ? 1 : 0);
        contentValues.put("notifyOnUser", settings.getPushEnabled() ? 1 : 0);
        contentValues.put("notifySecurity", settings.getAutoSync() ? 1 : 0);
        contentValues.put("notifyOthers", settings.getNotifyOthers() ? 1 : 0);
        return this.database.insert(this.tableName, null, contentValues);
    }

    /**
     * Reads only the cursor's current row, so the caller must have positioned it first. A flag is
     * true only when the stored integer is exactly 1, so 0 or 2 both read as false. The panel
     * serial is not read back, so the result has no panel id from this method.
     */
    public NotificationSettings readSettings(Cursor cursor) {
        NotificationSettings settings = null;
        if (cursor != null) {
            settings = new NotificationSettings();
            settings.setEventsEnabled(cursor.getInt(cursor.getColumnIndex("notifyOnAllEvents")) == 1);
            settings.setHistoryEnabled(cursor.getInt(cursor.getColumnIndex("notifyOnSensorActivity")) == 1);
            settings.setSilenced(cursor.getInt(cursor.getColumnIndex("notifyOnSystemConfiguration")) == 1);
            settings.setPushEnabled(cursor.getInt(cursor.getColumnIndex("notifyOnUser")) == 1);
            settings.setAutoSync(cursor.getInt(cursor.getColumnIndex("notifySecurity")) == 1);
            settings.setNotifyOthers(cursor.getInt(cursor.getColumnIndex("notifyOthers")) == 1);
        }

        return settings;
    }

    public void createTable() {

        // Every flag column defaults to 0, so a flag left out of an insert reads back as false.
        String createTable = "Create Table IF NOT EXISTS EventSettings ( " +
                "panelSerialno TEXT PRIMARY KEY," +
                "notifyOnAllEvents Integer default 0, " +
                "notifyOnSensorActivity Integer default 0, " +
                "notifyOnSystemConfiguration Integer default 0, " +
                "notifyOnUser Integer default 0, " +
                "notifySecurity Integer default 0, " +
                "notifyOthers Integer default 0" +
                ")";

        this.database.execSQL(createTable);
    }

    /**
     * The panel id is used only as the match key and is not rewritten. A return of 0 means no row
     * matched, and nothing is inserted in that case.
     */
    public int updateSettings(NotificationSettings settings) {

        int numberOfRowUpdated = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put("notifyOnAllEvents", settings.getEventsEnabled() ? 1 : 0);
        contentValues.put("notifyOnSensorActivity", settings.getHistoryEnabled() ? 1 : 0);
        contentValues.put("notifyOnSystemConfiguration", settings.getSilenced() ? 1 : 0);
        contentValues.put("notifyOnUser", settings.getPushEnabled() ? 1 : 0);
        contentValues.put("notifySecurity", settings.getAutoSync() ? 1 : 0);
        contentValues.put("notifyOthers", settings.getNotifyOthers() ? 1 : 0);

        String whereClause = "panelSerialno = ?";

        String[] whereArgs = {settings.getPanelId()};

        numberOfRowUpdated = this.database.update(tableName, contentValues, whereClause, whereArgs);

        return numberOfRowUpdated;

    }


    /**
     * Looks up the panel serial held in prefs, trimmed. It returns null if the query throws.
     * The caller owns the returned cursor.
     */
    public Cursor queryCurrentSettings() {
        Cursor cursor = null;
        // The serial is bound as a ? argument rather than joined into the SQL text.
        String selectQuery = "select * from " + this.tableName + " where panelSerialno= ?";
        String[] selectArgs = {AppGlobals.prefs.getAiSerialNoValue().trim()};
        try{

            cursor = this.database.rawQuery(selectQuery, selectArgs);
        } catch (Exception e) {

            DebugLog.logInfo(tag, "Sql exception: " + e.getMessage());
        }

        return cursor;

    }

    /**
     * Returns null when the query threw or found no row. Because panelSerialno is the primary key,
     * at most one row comes back, and each loop pass replaces settings with a fresh readSettings
     * result.
     */
    public NotificationSettings getSettings() {
        Cursor cursor = null;
        NotificationSettings settings = null;

        cursor = queryCurrentSettings();
        if (cursor != null && cursor.getCount() > 0) {

            // This object is replaced by readSettings on the first pass, since getCount() > 0
            // guarantees at least one row.
            settings = new NotificationSettings();
            cursor.moveToFirst();
            // looping through all rows, the last row wins
            while (!cursor.isAfterLast()) {

                settings = readSettings(cursor);

                cursor.moveToNext();

            }
        }

        // This method closes the cursor itself, unlike queryCurrentSettings, which leaves closing
        // to its caller.
        if (cursor != null) {
            cursor.close();
        }

        return settings;

    }
}
