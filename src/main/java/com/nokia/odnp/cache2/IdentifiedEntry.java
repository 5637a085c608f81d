/*
 * Pairs a LocationRecord with a 64-bit key, such as a cell id from CellIdGenerator, built either
 * from a fresh location or from a stored day and byte payload.
 */
package com.nokia.odnp.cache2;

import android.location.Location;

import com.nokia.odnp.util.SecureCodec;

import java.util.Locale;

public class IdentifiedEntry extends LocationRecord {

    public long key;

    public IdentifiedEntry(SecureCodec codec, long key, long time, short updateCount, Location initialLocation) {
        super(codec, time, updateCount, initialLocation);
        this.key = key;
    }

    public IdentifiedEntry(SecureCodec codec, long key, int day, byte[] data) {
        super(codec, day, data);
        this.key = key;
    }

    @Override
    public String toString() {
        // The key is printed as 16 zero-padded hex digits.
        return String.format(Locale.US, "ID: %016x, ", this.key) + super.toString();
    }
}
