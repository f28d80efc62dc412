package com.brivono.interlogix.advisorsync.adapter;

/**
 * One at-a-glance card: a sensor that is not in its normal state. sensorType is the category as
 * a decimal ("2" doors, "3" windows, "4" motion, "5" property, "6" assets), status the sensor
 * state text and sensorId the sensor number (snNR).
 */
public class AagCard {

    public String sensorId;
    public String sensorType;
    public String status;
    public String title;
    public String subtitle;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
