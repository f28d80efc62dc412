/*
 * Public string fields for one user; any field not assigned stays null.
 */
package com.brivono.interlogix.advisorsync.Classes;

/**
 * User information.
 *
 */
public class UserInfo
{
	public String	userId;
	public String	userName;
	public String	userPhone;
	public String	userEmail;
	public String	userRole;
	public String	userStatus ;	
}
