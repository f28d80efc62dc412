package com.brivono.interlogix.advisorsync.Classes;

/**
 * Thermostat information, one entry of the thermostat list. All values are kept as text: mode
 * "0" off, "1" heat, "2" cool, "3" auto, "5" save energy; tempScale "1" Fahrenheit; fanMode "0"
 * auto, "1" on.
 */
public class ThermostatInfo 
{
	public String	id;
	public String	name;
	public String	model;
	public String	status;
	public String	temperature;
	public String	tempScale;
	public String	mode;
	public String	heatSetpoint;
	public String	coolSetpoint;
	public String	fanMode;
	public String	capability;
	
}
