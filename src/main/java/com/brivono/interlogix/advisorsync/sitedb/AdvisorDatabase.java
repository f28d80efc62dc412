/*
 * Opens one shared SQLite database through a lazily built singleton and hands out accessors for
 * the Sensors, SiteDetails and EventSettings tables over its connection. Building the instance
 * opens the database at once, which on first open creates all three tables.
 */
package com.brivono.interlogix.advisorsync.sitedb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdvisorDatabase extends SQLiteOpenHelper {

    private SQLiteDatabase database;
    private static AdvisorDatabase advisorSyncDb;

    private AdvisorDatabase(Context context, String databaseName, int currentVersion) {
        super(context, databaseName, null, currentVersion);
        // Opening here, inside the constructor, makes the first getInstance call run onCreate when
        // the file is new, so the tables exist before any accessor is handed out.
        database = this.getWritableDatabase();
    }

    public static synchronized AdvisorDatabase getInstance(Context context) {
        if (advisorSyncDb == null) {
            advisorSyncDb = new AdvisorDatabase(context, "AdvisorSyncDB", 1);
        }
        return advisorSyncDb;
    }

    public SensorDao getSensorsTable() {
        return new SensorDao(database, "Sensors");
    }

    public SiteDetailsDao getSiteDetailsTable() {
        return new SiteDetailsDao(database, "SiteDetails");
    }

    public EventSettingsDao getEventSettingsTable() {
        return new EventSettingsDao(database, "EventSettings");
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        database = db;
        new SensorDao(db, "Sensors").createTable();
        new SiteDetailsDao(db, "SiteDetails").createTable();
        new EventSettingsDao(db, "EventSettings").createTable();

    }

    /**
     * The empty override replaces SQLiteOpenHelper's default, which throws on a downgrade, so an
     * older version opens the file unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {


    }

    @Override
    public void onOpen(SQLiteDatabase db) {


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        database = db;
        // The switch has no cases, so a version change leaves the schema as it is.
        switch (newVersion) {

        }
    }
}
