/*
 * Public string fields for one panel; any field not assigned stays null.
 */
package com.brivono.interlogix.advisorsync.Classes;

/**
 * Panel information.
 *
 */
public class PanelInfo 
{
	public String	panelId;
	public String	panelName;
	public String	panelAddress;
	public String	panelStatus;
	public String	panelPort ;
	
}
