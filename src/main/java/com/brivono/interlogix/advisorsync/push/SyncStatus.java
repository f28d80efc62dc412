/*
 * Groups a host, a token, and connected and syncing flags as package-private mutable state.
 */
package com.brivono.interlogix.advisorsync.push;

class SyncStatus {
	String host = null;
	String token = null;
	boolean connected = false;
	boolean syncing = false;
}
