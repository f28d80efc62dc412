package com.brivono.interlogix.advisorsync.model;

import java.io.Serializable;

/**
 * Represents the sensor settings.
 *
 */
public class SensorSettings implements Serializable, Cloneable
{
    private long sensorId;
    /**
     * groupId alone starts as null. The other strings start empty, so their getters return ""
     * until set.
     */
    private String groupId = null;

    private String name = "";

    private String zone = "";

    private String type = "";

    private String location = "";

    private String partition = "";

    private String model = "";

    private String serialNumber = "";

    private boolean armed = false;

    /**
     * A new instance has notifyOnOpen and notifyByText true and every other flag false.
     */
    private boolean notifyOnOpen = true;


    private boolean notifyOnClose = false;
    private boolean notifyOnTamper = false;

    /**
     * True if a notification for the associated sensor should be sent as an
     * email message. False if messages will not be sent in that fashion.
     *
     */
    private boolean notifyByEmail = false;

    /**
     * True if a notification for the associated sensor should be sent as an SMS
     * message. False if messages will not be sent in that fashion.
     *
     */
    private boolean notifyByText = true;

    /**
     * True if a notification for the associated sensor should be sent as a push
     * message. False if messages will not be sent in that fashion.
     *
     */
    private boolean notifyByPush = false;


    private boolean bypassed = false;

    /**Default Constructor*/
    public SensorSettings()
    {

    }

    public long getSensorId() {
        return sensorId;
    }

    public void setSensorId(long sensorId) {
        this.sensorId = sensorId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setArmed(boolean armed) {
        this.armed = armed;
    }

    public String getName() {
        return name;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public void setNotifyOnOpen(boolean notifyOnOpen) {
        this.notifyOnOpen = notifyOnOpen;
    }

    public String getZone() {
        return zone;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNotifyOnClose(boolean notifyOnClose) {
        this.notifyOnClose = notifyOnClose;
    }

    @Override
    public Object clone() {

        // Fields are primitives or immutable Strings, so the shallow copy is independent.
        // SensorsListActivity edits such a copy, so the listed original keeps its values until the
        // panel confirms.
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return o;
    }

    public String getType() {
        return type;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setNotifyOnTamper(boolean notifyOnTamper) {
        this.notifyOnTamper = notifyOnTamper;
    }

    public String getLocation() {
        return location;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    public void setNotifyByEmail(boolean notifyByEmail) {
        this.notifyByEmail = notifyByEmail;
    }

    public String getPartition() {
        return partition;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNotifyByText(boolean notifyByText) {
        this.notifyByText = notifyByText;
    }

    public String getModel() {
        return model;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setNotifyByPush(boolean notifyByPush) {
        this.notifyByPush = notifyByPush;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setBypassed(boolean bypassed) {
        this.bypassed = bypassed;
    }

    public boolean getArmed() {
        return armed;
    }

    public boolean getNotifyOnOpen() {
        return notifyOnOpen;
    }

    public boolean getNotifyOnClose() {
        return notifyOnClose;
    }

    public boolean getNotifyOnTamper() {
        return notifyOnTamper;
    }

    public boolean getNotifyByEmail() {
        return notifyByEmail;
    }

    public boolean getNotifyByText() {
        return notifyByText;
    }

    public boolean getNotifyByPush() {
        return notifyByPush;
    }

    public boolean getBypassed() {
        return bypassed;
    }

    public String getGroupId() {
        return groupId;
    }
}
