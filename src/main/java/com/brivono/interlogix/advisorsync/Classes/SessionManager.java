package com.brivono.interlogix.advisorsync.Classes;

/**
 * The session helper RemoteHomeMixed uses: a Helper, as the other screens use.
 */
public class SessionManager extends Helper 
{
}
