/*
 * Mutable holder for a connection's string details; every field starts null.
 */
package com.brivono.interlogix.advisorsync.Classes;

public class ConnectionDetails 
{
	public String	address;
	public String	mac;
	public String	version;
	public String	status;
	public String	name;
	public String	model;
}
