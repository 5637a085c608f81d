package com.nokia.odnp.cache2;

import android.location.Location;

import com.nokia.odnp.util.SecureCodec;

import java.nio.LongBuffer;
import java.util.Locale;

/**
 * IdFix is an arbitrary identifier, implemented as a signed 128-bit integer.
 */
public class IdFix extends LocationRecord {
    /** Arbitrary identity token, in the form of a signed 128-bit integer */
    public long idHigh, idLow;

    /**
     * After the superclass constructor, two longs are read from the buffer, high half first,
     * advancing it by 16 bytes.
     */
    public IdFix(SecureCodec codec, LongBuffer buffer, long hashedSalt, short maxAge, Location location) {
        super(codec, hashedSalt, maxAge, location);
        this.idHigh = buffer.get();
        this.idLow = buffer.get();
    }

    public IdFix(SecureCodec codec, long idHigh, long idLow, int minTime, byte[] bufferBytes) {
        super(codec, minTime, bufferBytes);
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
