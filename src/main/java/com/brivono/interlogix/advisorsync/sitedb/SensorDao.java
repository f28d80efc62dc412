/*
 * Keeps per-panel sensor records in a SQLite table keyed by sensor number plus panel serial,
 * storing SensorSettings booleans as 1 or 0. syncSensors is the main write path: it first clears
 * isActiveForSession on all of the panel's rows, then for each incoming sensor either inserts it
 * or updates the stored row with the server's descriptive fields while keeping the stored
 * notification flags. Either way it marks the sensor active. queryActiveSensors, getActiveSensors
 * and getPartitionsForPanel then see only the rows touched by the latest sync. Every row read goes
 * through readSensor, which maps the cursor's current row back to a SensorSettings.
 */
package com.brivono.interlogix.advisorsync.sitedb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.model.SensorSettings;

import java.util.ArrayList;

public class SensorDao {
    private String tag = SensorDao.class.getSimpleName();
    private SQLiteDatabase database;
    /**
     * Scratch value written only by getPartitionsForPanel. After a call it holds the last
     * partition string read.
     */
    private String partitions;
    private String tableName;

    public SensorDao(SQLiteDatabase database, String tableName) {
        this.tableName = tableName;
        this.database = database;
    }

    /**
     * Sets isActiveForSession on every row of the panel and returns how many rows changed.
     * syncSensors calls it with false before re-marking the synced sensors, so a sensor the server
     * no longer sends stays inactive.
     */
    public int setActiveForPanel(boolean activeState, String panelSerialNo) {

        int numberOfRowUpdated = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put("isActiveForSession", activeState ? 1:0);

        String whereClause = "panelSerialno = ?";

        String[] whereArgs = {panelSerialNo};

        numberOfRowUpdated = this.database.update("Sensors", contentValues, whereClause, whereArgs);

        return numberOfRowUpdated;
    }

    /**
     * Returns -1 without touching the database when the group id is empty or the sensor id is
     * negative. For example, id 0 in group "A" passes, but id -1 does not. Because -1 is also what
     * insert returns on failure, such as a duplicate (snNR, panelSerialno) pair, the caller sees
     * the same value in both cases. The bypassed flag is stored in isActiveForSession.
     */
    public long insertSensor(SensorSettings sensor) {
        // Validate the PK (GroupId/panelId + SensorId combination)
        if ((!TextUtils.isEmpty(sensor.getGroupId())) && (sensor.getSensorId() >= 0)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("panelSerialno", sensor.getGroupId());  // PK
            contentValues.put("snNR", sensor.getSensorId());  // PK
            contentValues.put("snName", sensor.getName());
            contentValues.put("snGroup", sensor.getZone());
            contentValues.put("snType", sensor.getType());
            contentValues.put("snDispCategory", sensor.getLocation());
            contentValues.put("snPartitions", sensor.getPartition());
            contentValues.put("snRelatedSn", sensor.getModel());
            contentValues.put("snFlags", sensor.getSerialNumber());
            contentValues.put("isSnEnabled", sensor.getArmed() ? 1 : 0);
            contentValues.put("notifyOnOpen", sensor.getNotifyOnOpen() ? 1 : 0);
            contentValues.put("notifyOnClose", sensor.getNotifyOnClose() ? 1 : 0);
            contentValues.put("notifyOnTamper", sensor.getNotifyOnTamper() ? 1 : 0);
            contentValues.put("notifyByEmail", sensor.getNotifyByEmail() ? 1 : 0);
            contentValues.put("notifyByText", sensor.getNotifyByText() ? 1 : 0);
            contentValues.put("notifyByPush", sensor.getNotifyByPush() ? 1 : 0);
            contentValues.put("isActiveForSession", sensor.getBypassed() ? 1 : 0);
            return this.database.insert(this.tableName, null, contentValues);
        }
        return -1;
    }

    /**
     * The id is bound as decimal text. SQLite applies the INTEGER affinity of snNR to the bound
     * value, so "5" matches a stored 5. Returns null when no row matches. The composite primary
     * key allows at most one match.
     */
    public SensorSettings getSensor(long sensorId, String panelId) {
        SensorSettings sensor = null;
        Cursor cursor = null;
        String[] args = new String[]{Long.toString(sensorId), panelId};
        String selectQuery = "select * from " + this.tableName + " where snNR = ? and panelSerialno = ?";
        cursor = this.database.rawQuery(selectQuery, args);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            sensor = readSensor(cursor);
        }
        cursor.close();

        return sensor;
    }

    /**
     * Reads only the current row, so the caller must have positioned the cursor. Each flag is true
     * only for a stored 1. isActiveForSession is loaded into bypassed, mirroring how insertSensor
     * and updateSensor write it.
     */
    public SensorSettings readSensor(Cursor cursor) {
        SensorSettings sensor = null;
        if (cursor != null) {
            sensor = new SensorSettings();

            sensor.setSensorId(cursor.getInt(cursor.getColumnIndex("snNR")));  // PK
            sensor.setGroupId(cursor.getString(cursor.getColumnIndex("panelSerialno")));  // PK
            sensor.setName(cursor.getString(cursor.getColumnIndex("snName")));
            sensor.setZone(cursor.getString(cursor.getColumnIndex("snGroup")));
            sensor.setType(cursor.getString(cursor.getColumnIndex("snType")));
            sensor.setLocation(cursor.getString(cursor.getColumnIndex("snDispCategory")));
            sensor.setPartition(cursor.getString(cursor.getColumnIndex("snPartitions")));
            sensor.setModel(cursor.getString(cursor.getColumnIndex("snRelatedSn")));
            sensor.setSerialNumber(cursor.getString(cursor.getColumnIndex("snFlags")));
            sensor.setArmed(cursor.getInt(cursor.getColumnIndex("isSnEnabled")) == 1);
            sensor.setNotifyOnOpen(cursor.getInt(cursor.getColumnIndex("notifyOnOpen")) == 1);
            sensor.setNotifyOnClose(cursor.getInt(cursor.getColumnIndex("notifyOnClose")) == 1);
            sensor.setNotifyOnTamper(cursor.getInt(cursor.getColumnIndex("notifyOnTamper")) == 1);
            sensor.setNotifyByEmail(cursor.getInt(cursor.getColumnIndex("notifyByEmail")) == 1);
            sensor.setNotifyByText(cursor.getInt(cursor.getColumnIndex("notifyByText")) == 1);
            sensor.setNotifyByPush(cursor.getInt(cursor.getColumnIndex("notifyByPush")) == 1);
            sensor.setBypassed(cursor.getInt(cursor.getColumnIndex("isActiveForSession")) == 1);
        }
        return sensor;
    }

    /**
     * Appends each matching partition string followed by a comma. Two active rows holding "1" and
     * "2" give "1,2,", no rows give "", and duplicates are kept. Active rows whose snGroup is the
     * text '17' are excluded. A NULL snPartitions would be joined as "null," by Java string
     * concatenation.
     */
    public String getPartitionsForPanel(String panelId) {

        Cursor cursor = null;
        String partitionsList = "";
        String selectQuery = "select snPartitions from " + this.tableName + " where panelSerialno = ? and isActiveForSession = 1 and snGroup != '17'";
        String[] selectArgs = {panelId};
        try {

            cursor = this.database.rawQuery(selectQuery, selectArgs);

        } catch (Exception e) {
            DebugLog.logInfo(tag, "Sql exception: " + e.getMessage());

        }
        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
             while (!cursor.isAfterLast()) {
                partitions = cursor.getString(cursor.getColumnIndex("snPartitions"));
                partitionsList = partitionsList+partitions+",";
                cursor.moveToNext();
            }

        }

        // closing connection
        cursor.close();

        return partitionsList;



    }

    /**
     * fieldName becomes the selected column name, so it must be an actual column of the table. The
     * two ids are bound as arguments. Returns "" when no row matches, otherwise whatever getString
     * gives for that column of the first row.
     */
    public String getSensorField(String sensorId, String fieldName, String panelId) {
        String fieldValue = "";

        Cursor cursor = null;

        String args[] = new String[]{sensorId, panelId};

        String selectQuery = "select " + fieldName + " from " + this.tableName + " where snNR= ? and panelSerialno = ?";



            cursor = this.database.rawQuery(selectQuery, args);

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();

            fieldValue = cursor.getString(cursor.getColumnIndex(fieldName));

        }
        cursor.close();

        return fieldValue;
    }


    public void createTable() {

        // The composite primary key lets the same sensor number exist under different panel
        // serials. notifyOnOpen and notifyByText default to 1, and every other flag defaults to 0.
        String createTable = "Create Table IF NOT EXISTS Sensors ( snNR Integer, panelSerialno Text, snName Text, snGroup Text, snType Text, snDispCategory Text, snPartitions Text," +
                " snRelatedSn Text, snFlags Text, isSnEnabled Integer default 0, notifyOnOpen Integer default 1, notifyOnClose Integer default 0, notifyOnTamper Integer default 0," +
                " notifyByEmail Integer default 0, notifyByText Integer default 1, notifyByPush Integer default 0, isActiveForSession Integer default 0, PRIMARY KEY ( snNR, panelSerialno ) ) " ;

        this.database.execSQL(createTable);
    }

    /**
     * The active flags are cleared before the list is checked. So a null or empty list still
     * leaves every sensor of the panel inactive, and the method returns false. It returns true for
     * any non-empty list, whatever the individual inserts or updates returned.
     */
    public boolean syncSensors(ArrayList<SensorSettings> sensorList, String panelSerialNo) {

        boolean syncSensorsSuccess = false;
        int noOfRowsAffected = setActiveForPanel(false, panelSerialNo);

        DebugLog.logInfo(tag, "Updated sensor active status flag - noOfRowsAffected: " + noOfRowsAffected);

        if (sensorList != null && sensorList.size() > 0) {
            for (int i = 0; i < sensorList.size(); i++) {
                //get the sensor settings from DB
                SensorSettings sensorFromServer =  sensorList.get(i);
                // The lookup uses the same sensor id and group id pair that insertSensor validates
                // and stores as the key.
                SensorSettings sensorFromDB = getSensor(sensorFromServer.getSensorId(), sensorFromServer.getGroupId());

                if (sensorFromDB == null) {
                    // There does not exist a sns record in "Sensors" table, so insert a new one
                    sensorFromServer.setBypassed(true);
                    long insertedRowId = insertSensor(sensorFromServer);
                    DebugLog.logInfo(tag, "Inserted sensor details[" + sensorFromServer.getSensorId() + "] - insertedRowId: " + insertedRowId);
                } else {
                    // A sens record already exists, so update relevant fields with sync data from server
                    sensorFromDB.setName(sensorFromServer.getName());
                    sensorFromDB.setGroupId(sensorFromServer.getGroupId());
                    sensorFromDB.setZone(sensorFromServer.getZone());
                    sensorFromDB.setType(sensorFromServer.getType());
                    sensorFromDB.setLocation(sensorFromServer.getLocation());
                    sensorFromDB.setPartition(sensorFromServer.getPartition());
                    sensorFromDB.setModel(sensorFromServer.getModel());
                    sensorFromDB.setSerialNumber(sensorFromServer.getSerialNumber());
                    sensorFromDB.setBypassed(true);

                    int noOfRowsUpdated = updateSensor(sensorFromDB);
                    DebugLog.logInfo(tag, "Updated sensor details[" + sensorFromDB.getSensorId() + "] - noOfRowsUpdated: " + noOfRowsUpdated);
                }

            }

            syncSensorsSuccess = true;
        }



        return syncSensorsSuccess;

    }

    /**
     * Matches on both key columns and rewrites every other column from the object, so any field
     * left unset overwrites the stored value. A return of 0 means no row matched.
     */
    public int updateSensor(SensorSettings sensor) {

        int numberOfRowUpdated = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put("snName", sensor.getName());
        contentValues.put("snGroup", sensor.getZone());
        contentValues.put("snType", sensor.getType());
        contentValues.put("snDispCategory", sensor.getLocation());
        contentValues.put("snPartitions", sensor.getPartition());
        contentValues.put("snRelatedSn", sensor.getModel());
        contentValues.put("snFlags", sensor.getSerialNumber());
        contentValues.put("isSnEnabled", sensor.getArmed() ? 1 : 0);
        contentValues.put("notifyOnOpen", sensor.getNotifyOnOpen() ? 1 : 0);
        contentValues.put("notifyOnClose", sensor.getNotifyOnClose() ? 1 : 0);
        contentValues.put("notifyOnTamper", sensor.getNotifyOnTamper() ? 1 : 0);
        contentValues.put("notifyByEmail", sensor.getNotifyByEmail() ? 1 : 0);
        contentValues.put("notifyByText", sensor.getNotifyByText() ? 1 : 0);
        contentValues.put("notifyByPush", sensor.getNotifyByPush() ? 1 : 0);
        contentValues.put("isActiveForSession", sensor.getBypassed() ? 1 : 0);

        String whereClause = "snNR = ? and panelSerialno = ?";

        String[] whereArgs = {Long.toString(sensor.getSensorId()), sensor.getGroupId()};

        numberOfRowUpdated = this.database.update(tableName, contentValues, whereClause, whereArgs);

        return numberOfRowUpdated;

    }

    /**
     * Selects only rows flagged by the latest sync. Returns null when rawQuery throws. Otherwise
     * the caller must close the cursor.
     */
    public Cursor queryActiveSensors( String panelSerialNo) {
       Cursor cursor = null;
        String selectQuery = "select * from " + this.tableName + " where isActiveForSession = 1 and panelSerialno = ?";
        String[] selectArgs = {panelSerialNo};
        try{

            cursor = this.database.rawQuery(selectQuery, selectArgs);
        } catch (Exception e) {

            DebugLog.logInfo(tag, "Sql exception: " + e.getMessage());
        }

        return cursor;

    }

    /**
     * Returns null, not an empty list, when the query failed or found no active sensors. The
     * cursor is closed here in every case.
     */
    public ArrayList<SensorSettings> getActiveSensors(String panelSerialNo) {
        Cursor cursor = null;
        ArrayList<SensorSettings> sensorList = null;

        cursor = queryActiveSensors(panelSerialNo);
        if (cursor != null && cursor.getCount() > 0) {

            sensorList = new ArrayList<>();
            cursor.moveToFirst();
            // looping through all rows and adding to list
            while (!cursor.isAfterLast()) {

                sensorList.add(readSensor(cursor));

                cursor.moveToNext();

            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return sensorList;

    }

}
