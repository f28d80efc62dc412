/*
 * Holds a video session's device and user details and builds the two strings a video connection
 * needs: the HTTPS stream URL and the XML init request. Both builders read values from AppGlobals.
 * Each builder also flips its own global toggle, so consecutive calls alternate between two ports
 * no matter which VideoSession instance makes them.
 */
package com.brivono.interlogix.advisorsync.Classes;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.logging.DebugLog;

// -------------------------------------------------------------------------
/**
 * Store information about a video session.
 */
public class VideoSession
{
	public String	firmwareVersion;
	public String	clientIp;
	public String	macAddress;
	public String	hardwareVersion;
	public String	deviceSerial;
	public String	siteName;
	public String	timeZone;
	public String	locale;
	public String	username;
	public String	userPassword;
	public String	sessionId;
	public String	sessionKey;
	public String	panelType;
	/**
	 * Last stream port chosen by buildStreamUrl; empty until the first call.
	 */
	String streamPort = "";
    /**
     * Last command port chosen by buildInitRequest; empty until the first call.
     */
    String commandPort = "";
    
    // ----------------------------------------------------------
    /**
     * Get stream connection URL for this video session.
     * The stream port alternates between calls.
     */
    public String buildStreamUrl( )
    {
        // macAddress must be non-null here because trim is called on it, and panelType must be
        // non-null for the contains checks below.
        String strCm = "cm=" + macAddress.trim();
        String strAsno = "as=" + AppGlobals.panelSettings.getAsNumber();
        String strRsno = "rs=" + AppGlobals.panelSettings.getRsNumber();
        
        String credentials = username + ":" + userPassword;
        String streamFmt = AppGlobals.panelSettings.getStreamFormat().trim().toLowerCase();
        
        // With the toggle at 0, this call uses 10406 and sets the toggle to 1. The next call from
        // any instance then uses 10407 and sets it back to 0.
        if(AppGlobals.videoPortToggle == 0)
        {
            streamPort = "10406";
            AppGlobals.videoPortToggle = 1;
        }
        else
        {
            streamPort = "10407";
            AppGlobals.videoPortToggle = 0;
        }

        DebugLog.logInfo("video Port", streamPort + "portvalue " + AppGlobals.videoPortToggle + " StreamFormat " + streamFmt);
        
        if (!panelType.contains("TV") && !panelType.contains("RS"))
        	return "https://" + credentials + "@" + AppGlobals.panelSettings.getServerAddress().trim() + ":" + streamPort + "/img/video." + streamFmt + "?" + strCm + "&" + strAsno +"&"+ strRsno + "&" + "token4=jordan";

        return "https://" + credentials + "@" + AppGlobals.panelSettings.getServerAddress().trim() + ":" + streamPort + "/img/video." + streamFmt + "?" + strCm + "&" + strAsno +"&"+ strRsno + "&" + "token4=jordan";
    }

    // ----------------------------------------------------------
    /**
     * Build the video init request. The command port alternates between calls.
     */
    public String buildInitRequest( )
    {
    	// Same alternation as the stream port: 10201, then 10202, then 10201 again, shared across
    	// all instances.
    	if(AppGlobals.commandPortToggle == 0)
    	{
    		commandPort = "10201";
    		AppGlobals.commandPortToggle = 1;
    	}
    	else
    	{
    		commandPort = "10202";
    		AppGlobals.commandPortToggle = 0;
    	}
    	String strAsno = AppGlobals.panelSettings.getAsNumber();
        String strRsno = AppGlobals.panelSettings.getRsNumber();
    	// Timestamp and session come from AppGlobals, not from this object's sessionId field. The
    	// XML lists rsno before asno and carries the chosen port in cport.
    	String request = "<request timestamp=\"" + AppGlobals.requestTimestamp + "\" session=\"" + AppGlobals.sessionId + "\">" +
                "<get resource=\"CPX.ppm.video.init\">" +
                "<cip>" + clientIp + "</cip>" +
                        "<cmac>" + macAddress + "</cmac>" + "<rsno>" + strRsno  + "</rsno><asno>" + strAsno + "</asno><cport>" + commandPort + "</cport>" +
                        "</get> </request>";

        return request;
    }
}
