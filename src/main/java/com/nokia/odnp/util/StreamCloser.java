/*
 * Closes input or output streams while swallowing any Exception, and reports the outcome as a
 * boolean. A null stream counts as success.
 */
package com.nokia.odnp.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream closing utilities.
 */

public final class StreamCloser
	{
	/**
	 * Closes given stream, suppressing all errors and exceptions during close. May safely be called with a @c null
	 * stream argument.
	 * @param stream stream to close or @c null.
	 * @return true if @p stream was @c null or it was successfully closed, false if @p stream was not @c null and
	 * could not be closed because of an error.
	 */

	public static boolean closeQuietly(InputStream stream)
		{
		try
			{
			if (stream != null)
				stream.close();
			// A null stream also reaches this line, since the null check only skips close.
			return true;
			}
		catch (Exception e) // ignore all errors
			{
			// Only Exception is caught, so an Error thrown by close still propagates.
			return false;
			}
		}

	/**
	 * Closes given stream, suppressing all errors and exceptions during close. May safely be called with a @c null
	 * stream argument.
	 * @param stream stream to close or @c null.
	 * @return true if @p stream was @c null or it was successfully closed, false if @p stream was not @c null and
	 * could not be closed because of an error.
	 */

	public static boolean closeQuietly(OutputStream stream)
		{
		try
			{
			if (stream != null)
				stream.close();
			return true;
			}
		catch (Exception e) // ignore all errors
			{
			return false;
			}
		}
	}
