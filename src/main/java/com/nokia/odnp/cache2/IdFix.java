package com.nokia.odnp.cache2;

import android.location.Location;

import com.nokia.odnp.util.SecureCodec;

import java.nio.LongBuffer;
import java.util.Locale;

/**
 * Location record identified by a 128-bit key, held as two signed longs.
 */
public class IdFix extends LocationRecord {
    /** Arbitrary identity token, in the form of a signed 128-bit integer */
    public long idHigh, idLow;

    /**
     * After the superclass constructor, two longs are read from the buffer, high half first,
     * advancing it by 16 bytes.
     */
    public IdFix(SecureCodec codec, LongBuffer buffer, long timestampMs, short updateCount, Location location) {
        super(codec, timestampMs, updateCount, location);
        this.idHigh = buffer.get();
        this.idLow = buffer.get();
    }

    public IdFix(SecureCodec codec, long idHigh, long idLow, int day, byte[] data) {
        super(codec, day, data);
        this.idHigh = idHigh;
        this.idLow = idLow;
    }

    @Override
    public String toString() {
        // Each half prints as 16 zero-padded hex digits. Negative halves print in two's
        // complement.
        return String.format(Locale.US, "ID: %016x%016x, ", idHigh, idLow) + super.toString();
    }
}
