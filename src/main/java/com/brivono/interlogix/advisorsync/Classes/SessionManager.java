package com.brivono.interlogix.advisorsync.Classes;

/**
 * The session helper under the name RemoteHomeMixed uses; the other screens use Helper.
 */
public class SessionManager extends Helper 
{
}
