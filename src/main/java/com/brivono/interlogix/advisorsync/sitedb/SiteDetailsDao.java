/*
 * Keeps site settings in a SQLite table with one row per PanelSerialNo, and reads them back as
 * EventDetails objects. createTable defines the 31 text columns. insert writes a snapshot of
 * AppGlobals.currentSite. updateValue changes one column of one row, and findBySerialNo and
 * findAll read rows back. Each read maps columns onto EventDetails setters whose names have
 * nothing to do with the columns. All methods share the caller's database handle and the static
 * tableName, and the table must exist, for example through createTable, before the other methods
 * run.
 */
package com.brivono.interlogix.advisorsync.sitedb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.model.EventDetails;

import java.util.ArrayList;
import java.util.List;

public class SiteDetailsDao {

    /**
     * Supplied by the caller and used directly by every method; this class never opens or closes
     * it.
     */
    private SQLiteDatabase database;
    /**
     * Static, so the value written by the most recent constructor call is the one every instance
     * and every static reader sees.
     */
    public static String tableName = "sitedetails";
    /**
     * Log messages from findBySerialNo go out under SensorDao's simple name, not this class's.
     */
    private String logTag = SensorDao.class.getSimpleName();

    /**
     * Writing tableId into the static field retargets updateValue, findBySerialNo, insert and
     * findAll for all instances, but not createTable, which names its table literally.
     */
    public SiteDetailsDao(SQLiteDatabase database, String tableId) {
        this.tableName = tableId;
        this.database = database;
    }

    /**
     * Sets one column to a text value for the row with the given serial. For example,
     * updateValue("SiteName", "Home", "ABC123") returns 1 when that serial exists and 0 when it
     * does not. colName goes into the SQL as a column name, while value and serialNo are bound as
     * arguments.
     */
    int updateValue(String colName, String value, String serialNo) {
        ContentValues cv = new ContentValues();
        cv.put(colName, value);
        // In a table built by createTable, PanelSerialNo is the primary key, so the count is 0 or
        // 1.
        int numberOfRowUpdated = database.update(tableName, cv, "PanelSerialNo = ? ", new String[]{serialNo});
        DebugLog.logInfo("strSQL ", "strSQL " + numberOfRowUpdated);
        return numberOfRowUpdated;
    }

    /**
     * Returns the rows whose PanelSerialNo equals the trimmed argument. The list is empty when
     * nothing matches, and it is partial if reading a row fails partway, because errors are logged
     * and swallowed.
     */
    public List<EventDetails> findBySerialNo(String query) {
        List<EventDetails> record = new ArrayList<EventDetails>();
        EventDetails siteDetailsRecord = null;
        String strSQL = "";

        // the serial number is bound as a parameter instead of being pasted into the SQL
        strSQL = "select * from " + tableName + " where PanelSerialNo= ?";
        // Surrounding spaces are removed, so "  ABC123 " matches ABC123. A null argument throws
        // NullPointerException here, before the try block, so it reaches the caller instead of
        // being logged.
        String[] selectionArgs = new String[]{query.trim()};

        Cursor result = null;
        try {

            result = database.rawQuery(strSQL, selectionArgs);
            // moveToFirst returns false on an empty result, which skips the loop and returns the
            // empty list.
            if (result.moveToFirst()) {
                do {
                    siteDetailsRecord = new EventDetails();
                    // getColumnIndex returns -1 for a column the table lacks, and getString(-1)
                    // then throws. Inside this try block that ends the loop, and the rows already
                    // added are returned.
                    siteDetailsRecord.setDeviceName(result.getString(result.getColumnIndex("PanelSerialNo")));
                    siteDetailsRecord.setDeviceType(result.getString(result.getColumnIndex("SiteName")));
                    // PanelSerialNo is stored in both deviceName and summary, and SiteName in both
                    // deviceType and eventGroupName. Callers can read either field of each pair.
                    siteDetailsRecord.setSummary(result.getString(result.getColumnIndex("PanelSerialNo")));
                    siteDetailsRecord.setDateText(result.getString(result.getColumnIndex("PanelWirelessMACID")));
                    siteDetailsRecord.setTimeText(result.getString(result.getColumnIndex("PanelBTMACID")));
                    siteDetailsRecord.setUserName(result.getString(result.getColumnIndex("PanelStrongPassword")));
                    siteDetailsRecord.setUserCode(result.getString(result.getColumnIndex("PanelPinNo")));
                    siteDetailsRecord.setSourceName(result.getString(result.getColumnIndex("PanelLocalIP")));
                    siteDetailsRecord.setSourceId(result.getString(result.getColumnIndex("PanelVersion")));
                    siteDetailsRecord.setZoneNumber(result.getString(result.getColumnIndex("PanelIP")));
                    siteDetailsRecord.setZoneName(result.getString(result.getColumnIndex("PanelRegistrationCode")));
                    siteDetailsRecord.setPartitionNumber(result.getString(result.getColumnIndex("PanelExternalIP")));
                    siteDetailsRecord.setPartitionName(result.getString(result.getColumnIndex("PanelMACID")));
                    siteDetailsRecord.setEventCode(result.getString(result.getColumnIndex("PanelBTName")));
                    siteDetailsRecord.setEventType(result.getString(result.getColumnIndex("PushNotificationTag")));
                    siteDetailsRecord.setEventId(result.getString(result.getColumnIndex("CameraStreamingFormat")));
                    siteDetailsRecord.setEventGroup(result.getString(result.getColumnIndex("CameraResolutionType")));
                    siteDetailsRecord.setEventGroupName(result.getString(result.getColumnIndex("SiteName")));
                    siteDetailsRecord.setSubject(result.getString(result.getColumnIndex("MobileAppMode")));
                    siteDetailsRecord.setSubjectName(result.getString(result.getColumnIndex("MobileBackgroundImage")));
                    siteDetailsRecord.setUnitNumber(result.getString(result.getColumnIndex("MobileMSISDN")));
                    siteDetailsRecord.setUnitName(result.getString(result.getColumnIndex("MobileAutoKeyfob")));
                    siteDetailsRecord.setAccessCode(result.getString(result.getColumnIndex("MobileKeyfob")));
                    siteDetailsRecord.setKeypad(result.getString(result.getColumnIndex("MobileCellularMode")));
                    siteDetailsRecord.setKeypadName(result.getString(result.getColumnIndex("MobileRemote")));
                    siteDetailsRecord.setChannel(result.getString(result.getColumnIndex("MobileEthMac")));
                    siteDetailsRecord.setRegion(result.getString(result.getColumnIndex("MobileIMEI")));
                    siteDetailsRecord.setRegionName(result.getString(result.getColumnIndex("FirstRun")));
                    siteDetailsRecord.setStatus(result.getString(result.getColumnIndex("CheckDollar")));
                    siteDetailsRecord.setStatusText(result.getString(result.getColumnIndex("EULA")));
                    siteDetailsRecord.setComment(result.getString(result.getColumnIndex("Launch")));
                    siteDetailsRecord.setDetail(result.getString(result.getColumnIndex("Ping")));
                    siteDetailsRecord.setNote(result.getString(result.getColumnIndex("SensorNotification")));

                    // Logs every mapped row, including the password and PIN columns carried in
                    // userName and userCode.
                    DebugLog.logInfo("SiteInfo-OnLoop", "single SiteDetail:" + siteDetailsRecord.formatSummary());
                    record.add(siteDetailsRecord);
                }
                while (result.moveToNext());
            }

        } catch (Exception e) {
            // Any failure, from the query or from the mapping, is logged with only its message,
            // and the method still returns the list built so far.
            DebugLog.logInfo(logTag, "Sql exception: " + e.getMessage());
        } finally {
            // The null check covers rawQuery throwing before a cursor exists; otherwise the cursor
            // is closed on both the normal path and the error path.
            if (result != null) {
                result.close();
            }
        }
        return record;
    }

    /**
     * Creates the site table if it is absent. It is safe to call repeatedly because of IF NOT
     * EXISTS, and it must run before the other methods unless the table already exists.
     */
    public void createTable() {
        // The table name is fixed as SiteDetails rather than taken from tableName. SQLite compares
        // table names without regard to case, so it matches the default "sitedetails". Every
        // column is TEXT, and PanelSerialNo as the primary key rejects a second row with the same
        // serial.
        String createTable =
                "CREATE TABLE IF NOT EXISTS SiteDetails(" +
                        "PanelSerialNo TEXT PRIMARY KEY," +
                        "PanelWirelessMACID TEXT," +
                        "PanelBTMACID TEXT," +
                        "PanelStrongPassword TEXT," +
                        "PanelPinNo TEXT," +
                        "PanelLocalIP TEXT," +
                        "PanelVersion TEXT," +
                        "PanelIP TEXT," +
                        "PanelRegistrationCode TEXT," +
                        "PanelExternalIP TEXT," +
                        "PanelMACID TEXT," +
                        "PanelBTName TEXT," +
                        "PushNotificationTag TEXT," +
                        "CameraStreamingFormat TEXT," +
                        "CameraResolutionType TEXT," +
                        "SiteName TEXT," +
                        "MobileAppMode TEXT," +
                        "MobileBackgroundImage TEXT," +
                        "MobileMSISDN TEXT," +
                        "MobileAutoKeyfob TEXT," +
                        "MobileKeyfob TEXT," +
                        "MobileCellularMode TEXT," +
                        "MobileRemote TEXT," +
                        "MobileEthMac TEXT," +
                        "MobileIMEI TEXT," +
                        "FirstRun TEXT," +
                        "CheckDollar TEXT," +
                        "EULA TEXT," +
                        "Launch TEXT," +
                        "Ping TEXT," +
                        "SensorNotification TEXT)";


        DebugLog.logInfo("CREATE_CONTACTS_TABLE ", "" + createTable);
        database.execSQL(createTable);
    }

    /**
     * Inserts one row built from AppGlobals.currentSite and returns "Successful", or null when a
     * constraint fails, such as a row with that PanelSerialNo already existing. Other SQLite
     * exceptions propagate to the caller.
     */
    public String insert() {
        String strSQL;
        String result = null;
        // values are bound as parameters; String.valueOf keeps the stored text as before
        strSQL = new String("insert into " + tableName + "(PanelSerialNo,PanelWirelessMACID,PanelBTMACID,PanelStrongPassword,PanelPinNo,PanelLocalIP,PanelVersion,PanelIP,PanelRegistrationCode,PanelExternalIP,PanelMACID,PanelBTName,PushNotificationTag,CameraStreamingFormat,CameraResolutionType,SiteName,MobileAppMode,MobileBackgroundImage,MobileMSISDN,MobileAutoKeyfob,MobileKeyfob,MobileCellularMode,MobileRemote,MobileEthMac,MobileIMEI,FirstRun,CheckDollar,EULA,Launch,SensorNotification,Ping)" +
                " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        // The 31 values must follow the column list exactly, including SensorNotification before
        // Ping, since each placeholder binds by position. For a getter that returns a null object,
        // String.valueOf(Object) yields the four-character text null, and that text is what gets
        // stored.
        Object[] values = new Object[]{
                String.valueOf(AppGlobals.currentSite.getPanelSerialNo()),
                String.valueOf(AppGlobals.currentSite.getPanelWirelessMacId()),
                String.valueOf(AppGlobals.currentSite.getPanelBtMacId()),
                String.valueOf(AppGlobals.currentSite.getPanelStrongPassword()),
                String.valueOf(AppGlobals.currentSite.getPanelPinNo()),
                String.valueOf(AppGlobals.currentSite.getPanelLocalIp()),
                String.valueOf(AppGlobals.currentSite.getPanelVersion()),
                String.valueOf(AppGlobals.currentSite.getPanelIp()),
                String.valueOf(AppGlobals.currentSite.getPanelRegistrationCode()),
                String.valueOf(AppGlobals.currentSite.getPanelExternalIp()),
                String.valueOf(AppGlobals.currentSite.getPanelMacId()),
                String.valueOf(AppGlobals.currentSite.getPanelBtName()),
                String.valueOf(AppGlobals.currentSite.getPushNotificationTag()),
                String.valueOf(AppGlobals.currentSite.getCameraStreamingFormat()),
                String.valueOf(AppGlobals.currentSite.getCameraResolutionType()),
                String.valueOf(AppGlobals.currentSite.getSiteName()),
                String.valueOf(AppGlobals.currentSite.getMobileAppMode()),
                String.valueOf(AppGlobals.currentSite.getMobileBackgroundImage()),
                String.valueOf(AppGlobals.currentSite.getMobileMsisdn()),
                String.valueOf(AppGlobals.currentSite.getMobileAutoKeyfob()),
                String.valueOf(AppGlobals.currentSite.getMobileKeyfob()),
                String.valueOf(AppGlobals.currentSite.getMobileCellularMode()),
                String.valueOf(AppGlobals.currentSite.getMobileRemote()),
                String.valueOf(AppGlobals.currentSite.getMobileEthMac()),
                String.valueOf(AppGlobals.currentSite.getMobileImei()),
                String.valueOf(AppGlobals.currentSite.getFirstRun()),
                String.valueOf(AppGlobals.currentSite.getCheckDollar()),
                String.valueOf(AppGlobals.currentSite.getEula()),
                String.valueOf(AppGlobals.currentSite.getLaunch()),
                String.valueOf(AppGlobals.currentSite.getSensorNotification()),
                String.valueOf(AppGlobals.currentSite.getPing())
        };
        DebugLog.logInfo("query", " query " + strSQL);


        try {
            // The bind arguments fill the 31 placeholders in order; a count that differs from the
            // placeholders makes the statement fail.
            database.execSQL(strSQL, values);
            // Reached only when execSQL returns normally, so a non-null result always means the
            // row was written.
            result = "Successful";
        } catch (SQLiteConstraintException sce) {
            sce.printStackTrace();
        }
        // Null signals the constraint failure; the exception is printed, not rethrown.
        return result;
    }

    /**
     * Returns every row of tableName, using the same column-to-setter mapping as findBySerialNo.
     * Unlike that method, it lets exceptions reach the caller.
     */
    public List<EventDetails> findAll() {
        List<EventDetails> SiteList = new ArrayList<EventDetails>();
        EventDetails oSiteDetails = null;
        String sql = "SELECT  * FROM " + tableName;
        // rawQuery runs before the try, so if it throws there is no cursor to close and the
        // exception goes straight to the caller.
        Cursor result = database.rawQuery(sql, null);
        try {
        // An empty table makes moveToFirst return false, and the method returns an empty list.
        if (result.moveToFirst()) {
            do {
                oSiteDetails = new EventDetails();
                // Keep this mapping in step with findBySerialNo so both reads fill EventDetails
                // the same way.
                oSiteDetails.setDeviceName(result.getString(result.getColumnIndex("PanelSerialNo")));
                oSiteDetails.setDeviceType(result.getString(result.getColumnIndex("SiteName")));
                oSiteDetails.setSummary(result.getString(result.getColumnIndex("PanelSerialNo")));
                oSiteDetails.setDateText(result.getString(result.getColumnIndex("PanelWirelessMACID")));
                oSiteDetails.setTimeText(result.getString(result.getColumnIndex("PanelBTMACID")));
                oSiteDetails.setUserName(result.getString(result.getColumnIndex("PanelStrongPassword")));
                oSiteDetails.setUserCode(result.getString(result.getColumnIndex("PanelPinNo")));
                oSiteDetails.setSourceName(result.getString(result.getColumnIndex("PanelLocalIP")));
                oSiteDetails.setSourceId(result.getString(result.getColumnIndex("PanelVersion")));
                oSiteDetails.setZoneNumber(result.getString(result.getColumnIndex("PanelIP")));
                oSiteDetails.setZoneName(result.getString(result.getColumnIndex("PanelRegistrationCode")));
                oSiteDetails.setPartitionNumber(result.getString(result.getColumnIndex("PanelExternalIP")));
                oSiteDetails.setPartitionName(result.getString(result.getColumnIndex("PanelMACID")));
                oSiteDetails.setEventCode(result.getString(result.getColumnIndex("PanelBTName")));
                oSiteDetails.setEventType(result.getString(result.getColumnIndex("PushNotificationTag")));
                oSiteDetails.setEventId(result.getString(result.getColumnIndex("CameraStreamingFormat")));
                oSiteDetails.setEventGroup(result.getString(result.getColumnIndex("CameraResolutionType")));
                oSiteDetails.setEventGroupName(result.getString(result.getColumnIndex("SiteName")));
                oSiteDetails.setSubject(result.getString(result.getColumnIndex("MobileAppMode")));
                oSiteDetails.setSubjectName(result.getString(result.getColumnIndex("MobileBackgroundImage")));
                oSiteDetails.setUnitNumber(result.getString(result.getColumnIndex("MobileMSISDN")));
                oSiteDetails.setUnitName(result.getString(result.getColumnIndex("MobileAutoKeyfob")));
                oSiteDetails.setAccessCode(result.getString(result.getColumnIndex("MobileKeyfob")));
                oSiteDetails.setKeypad(result.getString(result.getColumnIndex("MobileCellularMode")));
                oSiteDetails.setKeypadName(result.getString(result.getColumnIndex("MobileRemote")));
                oSiteDetails.setChannel(result.getString(result.getColumnIndex("MobileEthMac")));
                oSiteDetails.setRegion(result.getString(result.getColumnIndex("MobileIMEI")));
                oSiteDetails.setRegionName(result.getString(result.getColumnIndex("FirstRun")));
                oSiteDetails.setStatus(result.getString(result.getColumnIndex("CheckDollar")));
                oSiteDetails.setStatusText(result.getString(result.getColumnIndex("EULA")));
                oSiteDetails.setComment(result.getString(result.getColumnIndex("Launch")));
                oSiteDetails.setDetail(result.getString(result.getColumnIndex("Ping")));
                oSiteDetails.setNote(result.getString(result.getColumnIndex("SensorNotification")));

                DebugLog.logInfo("SiteInfo-OnLoop", "SiteDetail:" + oSiteDetails.formatSummary());
                SiteList.add(oSiteDetails);
            }
            while (result.moveToNext());
        }
        } finally {
            // Closes the cursor even when mapping a row throws; the exception then continues to
            // the caller after the close.
            result.close();
        }
        // The list keeps the cursor's row order, and no ORDER BY is given.
        return SiteList;
    }
}
