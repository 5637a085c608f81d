package com.nokia.odnp.cache2;

import android.location.Location;

import com.nokia.odnp.util.LocationUtils;
import com.nokia.odnp.util.SecureCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Locale;

/**
 * A cached position whose time is held at day resolution. serialize() writes only the position,
 * not the day.
 */
public class LocationRecord extends LocationUtils implements SecureCodec.ReadAction, SecureCodec.WriteAction {
    private final SecureCodec codec;
    /**
     * Days since the Unix epoch in UTC. The time of day is discarded.
     */
    private int day;
    /**
     * Number of times this fix has been updated
     */
    public short updateCount;
    /**
     * Latitude in degrees
     */
    public double latitude;
    /**
     * Longitude in degrees
     */
    public double longitude;
    /**
     * Location accuracy estimate in meters
     */
    public float accuracy;

    /**
     * Creates a new Location record instance
     * @param codec the codec used to serialize the record
     * @param timestampMs the UTC timestamp of the provided location data
     * @param numUpdates the number of times this location has been updated
     * @param location The location data
     */
    public LocationRecord(SecureCodec codec, long timestampMs, short numUpdates, Location location) {
        this.codec = codec;
        setTime(timestampMs);
        updateCount = numUpdates;
        if (location != null) {
            latitude = clampLatitude(location.getLatitude());
            longitude = clampLongitude(location.getLongitude());
            accuracy = location.getAccuracy();
        } else {
            latitude = Double.NaN;
            longitude = Double.NaN;
            accuracy = Float.NaN;
        }
    }

    /**
     * Creates a new LocationRecord record
     * @param codec a secure codec instance
     * @param day the day of this location record, in days since the epoch
     * @param data the serialized location record
     */
    public LocationRecord(SecureCodec codec, int day, byte[] data) {
        this.codec = codec;
        // The day is set from the stored column, because the serialized data does not carry it.
        this.day = day;
        deserialize(data);
    }

    /**
     * Sets the location time in UTC milliseconds
     * @param timestampMs Milliseconds as defined by Java
     */
    public void setTime(long timestampMs)
    {
        // Store the UTC time since the Epoch in days
        day = (int)(timestampMs / (24 * 60 * 60 * 1000));
    }

    /**
     * Sets this location's date based on the location's time
     * @param location The location object form which will be read its UTC time
     */
    public void setTimeFrom(Location location)
    {
        setTime(getFixTime(location));
    }

    /**
     * Retrieves this location's UTC time in milliseconds
     * @return The time as defined by Java
     */
    public long getTime()
    {
        // The long literals force 64-bit arithmetic. day * 86400000 in int would overflow after
        // about 24 days. The result is always midnight UTC.
        return day * 24L * 60L * 60L * 1000L;
    }

    /**
     * Retrieves the time of this fix in days since the UNIX Epoch (UTC Time)
     * @return Days since the UNIX Epoch started (January 1st 1970 GMT-0)
     */
    public int getDay()
    {
        return day;
    }

    /**
     * Returns true if the coordinates and the accuracy inside this object aren't NaN
     */
    public boolean hasPosition()
    {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude) && !Float.isNaN(accuracy);
    }

    /**
     * Copies the parameter fields to this object from a previous output
     * @param data a serialized record obtained from {@link LocationRecord#serialize()}
     */
    public void deserialize(byte[] data)
    {
        // Null data means the row was stored without a position, so the fields are set to NaN.
        if (data != null) {
            codec.deserialize(data, this);
        } else {
            updateCount = 0;
            latitude = Double.NaN;
            longitude = Double.NaN;
            accuracy = Float.NaN;
        }
    }

    /**
     * Serializes the current object's data into storable format
     * @return A serialized record if this record has a position, or null
     */
    public byte[] serialize()
    {
        // A null result is stored as a NULL blob, and expiry removes such rows after 7 days.
        return hasPosition() ? codec.serialize(this) : null;
    }

    /**
     * Writes this Location Record value to a stream
     * @param out The stream to be used
     */
    @Override
    public void write(DataOutputStream out) {
        try {
            out.writeShort(updateCount);
            // Fixed point in units of 1e-7 degrees. 180 degrees becomes 1800000000, which fits in
            // an int. For example, 60.1699 becomes 601699000.
            out.writeInt((int)(latitude * 1E7D));
            out.writeInt((int)(longitude * 1E7D));
            // Rounds to whole metres, for example 12.6 becomes 13. NaN never reaches here because
            // serialize() requires a position.
            out.writeShort((short)(accuracy+0.5));
        } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Reads an Location Record value from a stream
     * @param in The stream to be used
     */
    @Override
    public void read(DataInputStream in) {
        try {
            // The field order and widths must mirror write() exactly.
            updateCount = in.readShort();
            latitude = clampLatitude(in.readInt() / 1E7D);
            longitude = clampLongitude(in.readInt() / 1E7D);
            accuracy = in.readShort();
        } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Replaces this record's position with the given fix, resets the
     * update count and takes over the fix's time
     * @param locFix The new location fix to be stored in the cache entry
     */
    public void update(Location locFix) {
        latitude = clampLatitude(locFix.getLatitude());
        longitude = clampLongitude(locFix.getLongitude());
        accuracy = locFix.getAccuracy();
        // The count restarts at 1 because the new fix replaces the old position outright.
        updateCount = 1;
        setTimeFrom(locFix);
    }

    /**
     * Unwraps the current location's longitude against the provided one
     * @param otherLongitude the longitude to compare with
     * @return the result of unwrapping this record's longitude against the given one
     */
    public double longitudeDistance(double otherLongitude) {
        return unwrapLongitude(longitude, otherLongitude);
    }

    /**
     * Normalizes the stored longitude
     */
    public void wrapLongitude() {
        longitude = normalizeLongitude(longitude);
    }
    /**
     * Returns a string representation of this object
     */
    @Override
    public String toString() {
    	return String.format(Locale.US, "time: %d, updateCnt: %d, lat: %.7f, lon: %.7f, acc: %.1f",
    			day, updateCount, latitude, longitude, accuracy);
    }

    /**
     * Rethrows any throwable without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions such as IOException escape read() and
        // write(), which declare none.
        throw (T) thrown;
    }
}
