/*
 * Holds a sensor's building and floor strings, both null until set, with nothing here reading
 * them.
 */
package com.brivono.interlogix.advisorsync.model;

public class SensorLocation {
    private String building;
    private String floor;

    public void setBuilding(String building) {
        this.building = building;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }
}
