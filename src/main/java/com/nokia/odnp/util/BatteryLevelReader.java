/*
 * Reads the battery charge percentage from the sticky battery-status broadcast each time it is
 * asked, passing the broadcast's level and scale extras to computePercent. Nothing is cached, so
 * every call queries the platform again.
 */
package com.nokia.odnp.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads current battery level.
 */

public class BatteryLevelReader
	{
	private final Context context; // application's Context instance

	/**
	 * Initializes this reader.
	 * @param context Context associated with battery being queried.
	 */

	public BatteryLevelReader(Context context)
		{
		this.context = context;
		}

	/**
	 * Returns current charge level of battery as percentage of its full capacity.
	 * @return current battery charge percentage as integer in [0; 100] range or @c null if the value cannot be
	 * obtained.
	 */

	public Integer getBatteryPercent()
		{
		Integer percent = null;
		// Registering a null receiver for this action registers nothing and just returns the last
		// sticky battery intent, or null if there is none yet.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (intent != null)
			percent = computePercent(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
				intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
		return percent;
		}

	/**
	 * Computes battery percentage value from intent extras.
	 * @param level current battery level value.
	 * @param scale maximum battery level value.
	 * @return battery percentage in [0; 100] range or @c null if @p level and @p scale are invalid.
	 */

	protected static Integer computePercent(int level, int scale)
		{
		// Missing extras default to -1 and fail the check, giving null. Otherwise the ratio is
		// truncated, e.g. level 2 of scale 3 gives 66.67 and returns 66.
		return (level >= 0 && scale > 0 && level <= scale) ? (int)((double)level / scale * 100) : null;
		}
	}
