package com.galletro.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProLog
{
	// writes a debug line under the category's logger
	public static void logd(String category, String message)
	{
		Logger.getLogger(category).fine(message);
	}

	// writes the message at SEVERE with the throwable, which may be null
	public static void logX(Throwable t, String message)
	{
		Logger.getLogger("ProLog").log(Level.SEVERE, message, t);
	}

	// the text for a message id: the texts are not kept here, so it carries the id itself
	public static String format(long id)
	{
		return "message " + id;
	}
}
