/*
 * Static conversions between days and milliseconds, plus latitude and longitude clamping and
 * wrapping. getFixTime is the one instance method and is available to subclasses.
 */
package com.nokia.odnp.util;

import android.location.Location;

/**
 * Location processing helper routines.
 */

public abstract class LocationUtils
	{
	/**
	 * Converts given milliseconds to days.
	 * @param millis milliseconds.
	 * @return @p millis expressed in days.
	 */

	public static int millisToDays(long millis)
		{
		// Integer division truncates toward zero: 172,800,000 ms gives 2, and 86,399,999 ms gives
		// 0. The divisor 86,400,000 fits in an int.
		return (int)(millis / (1000*60*60*24));
		}

	/**
	 * Converts days to milliseconds.
	 * @param days days.
	 * @return @p days expressed in milliseconds.
	 */

	public static long daysToMillis(int days)
		{
		// The long literal makes the product long, so large day counts do not overflow int.
		return days * (1000L*60*60*24);
		}

	/**
	 * Clamps latitude to [-90, 90] range.
	 * @param value latitude in decimal degrees.
	 * @return @p value clamped to [-90, 90].
	 */

	public static double clampLatitude(double value)
		{
		return Math.min(90, Math.max(-90, value));
		}

	/**
	 * Clamps longitude to [-180, 180] range.
	 * @param value longitude in decimal degrees.
	 * @return @p value clamped to [-180, 180].
	 */

	public static double clampLongitude(double value)
		{
		return Math.min(180, Math.max(-180, value));
		}

	/**
	 * Puts longitude into [-180, 180] range using given reference value.
	 * @param reference reference longitude value to be considered.
	 * @param value longitude in decimal degrees.
	 * @return @p value put into [-180, 180] range.
	 */

	public static double unwrapLongitude(double reference, double value)
		{
		// Shifts value by one full turn so it lies within 180 of reference, which can move it
		// outside ±180: reference 170 with value -175 gives 185.
		if (value - reference > 180)
			return value - 360;
		else if (value - reference < -180)
			return value + 360;
		else
			return value;
		}

	/**
	 * Puts longitude into [-180, 180] range.
	 * @param value longitude.
	 * @return @p value put into [-180, 180] range.
	 */

	public static double normalizeLongitude(double value)
		{
		// Applies at most one 360° shift, e.g. 190 gives -170. Inputs beyond ±540 stay out of
		// range.
		if (value > 180)
			return value - 360;
		else if (value < -180)
			return value + 360;
		else
			return value;
		}

	/**
	 * Returns location fix time or system time if fix does not carry it.
	 * @param fix location fix object.
	 * @return fix time of @p fix or system time if @p fix does not carry it.
	 */

	protected long getFixTime(Location fix)
		{
		long time = (fix != null) ? fix.getTime() : 0;
		// A fix time of 0 is treated as no time, the same as a null fix.
		if (time == 0)
			time = System.currentTimeMillis();
		return time;
		}
	}
