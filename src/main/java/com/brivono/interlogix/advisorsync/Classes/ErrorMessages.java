/*
 * Turns numeric error codes into user-readable text through a lazily created single instance.
 * Callers get the object from getInstance and pass a code to getErrorMessage, which loads a string
 * resource through AppGlobals.appContext. That context must therefore be set before the first
 * lookup.
 */
package com.brivono.interlogix.advisorsync.Classes;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.logging.DebugLog;

/**
 * Get user readable text for an error code.
 *
 */
public class ErrorMessages
{
	/**
	 * Stays null until the first getInstance call creates it; later calls return that same object.
	 */
	private static ErrorMessages	instance	= null;

	// -------------------------------------------------------------------------
	/**
	 * Private constructor for singleton
	 */
	private ErrorMessages()
	{
		// Exists only to defeat instantiation.
	}

	// -------------------------------------------------------------------------
	/**
	 * Return the single instance of ErrorMessages.
	 */
	public static ErrorMessages getInstance()
	{
		if (instance != null)
		{
			return instance;
		}

		instance = new ErrorMessages();

		return instance;
	}

	// Unknown codes map to the generic failure message.
	public String getErrorMessage ( int errorcode)
	{
		// Every switch branch, including default, overwrites this value, so the empty string is
		// never returned.
		String strErrorMessage = "";
		DebugLog.logInfo("", "Inside getErrorMessage function.."+errorcode);
		// Only codes 0, 3, 4, 8, 10 and 11 get their own text. Codes 1, 2, 5, 6, 7 and 9, and any
		// other value such as -1 or 12, get the generic operation-failed string.
		switch(errorcode)
		{
		case 0:
		{
			strErrorMessage = com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.error_success);
		}
		break;
		case 1:
		{
			strErrorMessage = com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.error_operation_failed);
		}
		break;
		case 2:
		{
			strErrorMessage = com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.error_operation_failed);
		}
		break;
		case 3:
		{
			strErrorMessage = com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.error_timeout);
		}
		break;
		case 4:
		{
			strErrorMessage = com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.error_access_denied);
		}
		break;
		case 5:
		{
			strErrorMessage = com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.error_operation_failed);
		}
		break;
		case 6:
		{
			strErrorMessage = com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.error_operation_failed);
		}
		break;
		case 7:
		{
			strErrorMessage = com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.error_operation_failed);
		}
		break;
		case 8:
		{
			strErrorMessage = com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.error_panel_busy);
		}
		break;
		case 9:
		{
			strErrorMessage = com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.error_operation_failed);
		}
		break;
		case 10:
		{
			strErrorMessage = com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.error_invalid_xml);
		}
		break;
		case 11:
		{
			// Code 11 returns a fixed English literal instead of a resource, so it does not follow
			// the device language.
			strErrorMessage = "AdvisorSync is not registered with this panel.";
		}
		break;
		default:
		{
			strErrorMessage = com.brivono.interlogix.advisorsync.Globals.AppGlobals.appContext.getString(R.string.error_operation_failed);
		}
		break;
		}
		return strErrorMessage;
	}

}
