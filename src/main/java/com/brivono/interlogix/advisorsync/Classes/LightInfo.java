package com.brivono.interlogix.advisorsync.Classes;

/**
 * Light (lamp module) information, one entry of the lights lists. All values are kept as the
 * panel sends them, as text: status "0" online, "1" offline, "2" faulted; dimLevel "-1" for a
 * switch; disabled "1" for a disabled light.
 */
public class LightInfo 
{
	public String	uniqueId;
	public String	deviceId;
	public String	address;
	public String	applianceDefinitionId;
	public String	index;
	public String	areaId;
	public String	deviceModuleId;
	public String	deviceType;
	public String	name;
	public String	status;
	public String	state;
	public String	level;
	public String	dimLevel;
	public String	disabled;
	
}
