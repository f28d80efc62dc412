/*
 * Holds one sensor's identity, state and placement as set through setters. Only state, sensorId
 * and name can be read back in this class.
 */
package com.brivono.interlogix.advisorsync.model;

/**
 * Defines individual sensor.
 */
public class SensorInfo {
    /**
     * The string fields start null, not empty, so reading name or state before setting it gives
     * null.
     */
    private String serial;
    private String zone;
    private String name;
    private String state;
    /**
     * Defaults to 0 until setSensorId runs.
     */
    private long sensorId;
    private String description;
    private String groupName;
    private String area;

    private SensorLocation location;

    //region Getters
    public String getState() {
        return state;
    } //returns the sensor state

    public long getSensorId() {
        return sensorId;
    }

    public String getName() {
        return name;
    }
    //endregion

    //region Setters
    public void setSensorId(long sensorId) {
        this.sensorId = sensorId;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    /**
     * Stores the given SensorLocation object itself, so later changes to that object are also seen
     * through this sensor.
     */
    public void setLocation(SensorLocation location) {
        this.location = location;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setName(String name) {
        this.name = name;
    }
    //endregion
}
