/*
 * Holds the shared string and number values the demo screens use: event source names, message
 * types, map keys, on/off and flag values, display labels, status messages and a timestamp
 * pattern. Every field is public static and not final, so any class can read it directly, and an
 * assignment anywhere changes it for all readers.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

public class DemoConstants {

	public static String atAGlanceEventSource="CPX.Security.AtAGlance";
	public static String securityEventSource="CPX.Security";
	public static String lightsEventSource="CPX.HAZW.Lights";
	
	
	public static String requestType="request";
	public static String responseType="response";
    public static String eventType="event";
    public static String flagKey="Flag";
    public static String zeroValue="0";
    public static String oneValue="1";
    public static String twoValue="2";
    public static String threeValue="3";
    public static String fourValue="4";
    public static String disarmedNotification="NOTIFICATION:SYSTEM DISARMED";
    public static String armedNotification="NOTIFICATION:SYSTEM ARMED";
    public static String defaultPasscode="1234";
    public static String alternatePasscode="3243";
    /**
     * Computed once, when the class is initialised, from defaultPasscode's value at that moment.
     * Static fields initialise in textual order, so defaultPasscode is already set here, but a
     * later assignment to defaultPasscode does not update this length.
     */
    public static int defaultPasscodeLength=defaultPasscode.length();
    public static String switchValueKey="SwitchValue";
    /**
     * offValue and onValue hold the same text as zeroValue and oneValue, so string equality cannot
     * tell which field of a pair a value came from.
     */
    public static String offValue="0";
    public static String onValue="1";
    public static String emptyString="";
    public static String openDoorsLabel="OPEN DOORS";
    public static String sensorNameKey="sensorname";
    public static String temperatureKey="temperature";
    public static String allDoorsLabel="ALL DOORS";
    /**
     * Differs from switchValueKey only in letter case, and String.equals is case-sensitive, so the
     * two keys never match each other.
     */
    public static String switchValueLowerKey="switchvalue";
    public static String onLabel="ON";
    public static String offLabel="OFF";
    public static String flagCheckKey="FlagCheck";
    public static String motionsLabel="MOTIONS";
    public static String kitchenOpenDoorLabel="KITCHEN OPEN DOOR";
    /**
     * Starts with a newline so that, when appended to a label, the note sits on its own line.
     */
    public static String openedAtTwoPmNote="\nopened 2pm";
    public static String serverNotRespondingMessage="Server Not responding";
    public static String counterValueKey="countervalue";
    public static String appPackageName="com.infy.UTC";
    public static String latestPropertyLabel="Latest Property";
    public static String recentPropertyLabel="Recent Property";
    public  static String serverAddress="10.0.0.1";
    
    public static String showAllWindowsLabel="SHOW ALL WINDOWS";
    public static String showOpenWindowsLabel="SHOW OPEN WINDOWS";
    public static String openWindowsLabel="OPEN WINDOWS";
    /**
     * The trailing space here, and the double and trailing spaces in kitchenDoorLabel, are part of
     * the values, so any equals comparison against them must match those spaces exactly.
     */
    public static String kitchenOpenWindowLabel="KITCHEN OPEN WINDOW ";
    public static String allWindowsLabel="ALL WINDOWS";
    public static String kitchenDoorLabel="KITCHEN  DOOR ";
    public static String doorsCategory="Doors";
    public static String windowsCategory="Windows";
    public static String motionCategory="Motion";
    public static String timestampKey="timestamp";
    public static String sessionKey="session";
    public static String statusKey="status";
    public static String aagStatusKey="AAGStatus";
    public static String typeKey="type";
    public static String timestampFormat="ddMMHHm";
    public static String eventKey="event";
    public static String resourceKey="resource";
    public static String lightOnMessage="Light is oN";
    public static String lightOffMessage="Light is Off";
    public static String armDisArmKey="ARMDisARMStatus";
    
  
    public static String doorOpenedMessage="DOOR OPENED";
    public static String doorClosedMessage="DOOR CLOSED";
    public static String windowClosedMessage="WINDOW CLOSED";
    public static String windowOpenMessage="WINDOW OPEN";
    public static String motionDetectedMessage="MOTION DETECTED";
    public static String motionNormalMessage="MOTION NORMAL";
    public static String latestPropertyErrorMessage="LATEST PROPERTY ERROR";
    public static String latestPropertyOkMessage="LATEST PROPERTY Ok";
    public static String recentPropertyErrorMessage="RECENT PROPERTY ERROR";
    public static String recentPropertyOkMessage="RECENT PROPERTY Ok";
   
    public static String nodeIdKey="nodeId";

	}
