/*
 * Pairs a decoded position with the row id it was read from, and prints that id as sixteen
 * zero-padded hex digits before the coordinates.
 */
package com.nokia.odnp.cache4;

import com.nokia.odnp.util.SecureCodec;

import java.util.Locale;

public class CachedPosition extends DecodedPosition {
    public long cacheKey;

    public CachedPosition(SecureCodec codec, long cacheKey, byte[] data) {
        super(codec, data);
        this.cacheKey = cacheKey;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "ID: %016x, %s", cacheKey, super.toString());
    }
}
