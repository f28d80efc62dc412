/*
 * Holds process-wide mutable static flags: debug mode, server URL and first launch.
 */
package com.brivono.interlogix.advisorsync.push;

public class GlobalFlags {
	public static boolean debugMode = false;
	public static String serverUrl = "";
	public static boolean firstLaunch = true;
}
