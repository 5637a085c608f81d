/*
 * Holds a latitude, longitude and accuracy that are filled from a byte array through the codec,
 * with this object passed as the read action, and serialized through the write action. Coordinates
 * travel as signed 32-bit integers in units of 1e-7 degrees and accuracy as a 16-bit whole number.
 * Null data skips the codec and sets all three fields to NaN.
 */
package com.nokia.odnp.cache4;

import com.nokia.odnp.util.LocationUtils;
import com.nokia.odnp.util.SecureCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

public class DecodedPosition implements SecureCodec.ReadAction, SecureCodec.WriteAction {
    public double latitude;
    public double longitude;
    public float accuracy;
    private final SecureCodec codec;

    public DecodedPosition(SecureCodec codec, byte[] data) {
        this.codec = codec;
        decode(data);
    }

    public void decode(byte data[]) {
        if (data != null) {
            codec.deserialize(data, this);
        } else {
            latitude = Double.NaN;
            longitude = Double.NaN;
            accuracy = Float.NaN;
        }
    }

    @Override
    public void write(DataOutputStream outputStream) {
        try {
            // Scaling by 1e7 and casting truncates toward zero, so any finer fraction is dropped;
            // a NaN field casts to 0.
            outputStream.writeInt((int) (1E7D * latitude));
            outputStream.writeInt((int) (1E7D * longitude));
            // Adding 0.5 before the cast rounds a non-negative accuracy to the nearest whole
            // number: 12.5 gives 13 and 12.4 gives 12. writeShort keeps only the low 16 bits of
            // that int.
            outputStream.writeShort((int) ((double) accuracy + 0.5D));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void read(DataInputStream inputStream) {
        try {
            // This is the inverse of write: it divides by 1e7 and clamps each coordinate into
            // range, and it reads fields in the same order.
            latitude = LocationUtils.clampLatitude((double) inputStream.readInt() / 1E7D);
            longitude = LocationUtils.clampLongitude((double) inputStream.readInt() / 1E7D);
            accuracy = inputStream.readShort();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

    }

    @Override
    public String toString() {
        return String.format(Locale.US, "lat: %.7f, lon: %.7f, acc: %.1f", latitude, longitude, accuracy);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
