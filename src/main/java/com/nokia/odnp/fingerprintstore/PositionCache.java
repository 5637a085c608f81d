/*
 * Fronts the fingerprint database: opening, closing, wiping, adding, listing and deleting
 * fingerprints pass straight through to it. It also keeps the last known location both in memory
 * and in the stored state. It reads and writes the stored scale and timestamp by loading the whole
 * state record, changing one field and saving it back. open must succeed first, since the store's
 * connection and statements exist only after it.
 */
package com.nokia.odnp.fingerprintstore;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.nokia.odnp.protocol.encoder.ReportMessage;
import com.nokia.odnp.service.location.LocationServiceComponents;

import java.util.Collection;
import java.util.SortedMap;

public class PositionCache
{
	public static enum FingerprintType 
	{
		GNSS, NONGNSS;
	}

	private final FingerprintDatabase store;
	/**
	 * Memory copy of the last location; when null, getLocation falls back to the stored state.
	 */
	private Location cachedLocation;	

	public PositionCache(Context context, final LocationServiceComponents locationSource)
	{
		store = new FingerprintDatabase(context, locationSource);
	}

	public boolean open()
	{
		return store.tryOpen();
	}

	public void close()
	{
		store.closeDatabase();
	}

	/**
	 * The location is cleared first, and the wipe then replaces the whole stored state with
	 * defaults.
	 */
	public void reset()
	{
		setLocation(null);
		store.wipe();
	}

	/**
	 * A GNSS message updates the last location before it is stored, even if the insert then fails;
	 * true means a row id of zero or more came back.
	 */
	public boolean addFingerprint(ReportMessage message)
	{
		Location location = message.getLocation();
		if (location != null)
			setLocation(location);
		return store.addFingerprint(message) >= 0;
	}

	public int getDataAmount(FingerprintType fpType)
	{
		return store.getDataAmount(fpType);
	}

	public SortedMap getFingerprintSummaries(FingerprintType type)
	{
		return store.getFingerprintSummaries(type);
	}

	public long getEntryCount(FingerprintType type)
	{
		return store.getEntryCount(type);
	}
	
	public long getTotalEntryCount()
	{
		return store.getEntryCount(FingerprintType.GNSS) + 
				store.getEntryCount(FingerprintType.NONGNSS);
	}

	public ReportMessage getFingerprint(FingerprintType type, long id)
	{
		return store.getFingerprint(type, id);
	}

	public void deleteFingerprints(FingerprintType type, Collection ids)
	{
		store.deleteFingerprints(type, ids);
	}

	/**
	 * Gets the most recent location used
	 */
	public Location getLocation()
	{
		// Stored coordinates are NaN when no location was ever saved; out-of-range values are also
		// rejected, leaving null.
		if (cachedLocation == null)
		{
			FingerprintDatabase.DatabaseState s = store.loadState();
			if (!Double.isNaN(s.latitude) && !Double.isNaN(s.longitude) && 
					s.latitude >= -90 && s.latitude <= 90 && s.longitude >= -180 && s.longitude <= 180)
			{
				cachedLocation = new Location(LocationManager.GPS_PROVIDER);
				cachedLocation.setLatitude(s.latitude);
				cachedLocation.setLongitude(s.longitude);
			}
		}
		return cachedLocation;
	}

	/**
	 * Sets the scale stored in the database
	 * @see #getScale()
	 */
	public void setScale(int n)
	{
		FingerprintDatabase.DatabaseState s = store.loadState();
		s.scale = n;
		store.saveState(s);
	}

	/**
	 * Gets the scale stored in the database
	 * @see #setScale(int)
	 */
	public int getScale()
	{
		FingerprintDatabase.DatabaseState s = store.loadState();
		return s.scale;
	}

	/**
	 * Each setter rewrites the whole record, so the other fields keep what loadState returned,
	 * which are defaults when loading failed.
	 */
	public void setTimestamp(long timestamp)
	{
		FingerprintDatabase.DatabaseState s = store.loadState();
		s.timestamp = timestamp;
		store.saveState(s);
	}

	public long getTimestamp()
	{
		FingerprintDatabase.DatabaseState s = store.loadState();
		return s.timestamp;
	}
	
	/**
	 * Sets the most recent location
	 */
	private void setLocation(Location location)
	{
		cachedLocation = location;
		FingerprintDatabase.DatabaseState s = store.loadState();
		if (location != null)
		{
			s.latitude = location.getLatitude();
			s.longitude = location.getLongitude();
		}
		else
		{
			s.latitude = Double.NaN;
			s.longitude = Double.NaN;
		}
		store.saveState(s);
	}

}
