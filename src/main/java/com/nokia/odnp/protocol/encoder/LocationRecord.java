/*
 * Encodes an Android Location into a fixed 19-byte record: the prefix, 4-byte latitude and
 * longitude, a tag byte, a 6-byte time and a 1-byte accuracy.
 */
package com.nokia.odnp.protocol.encoder;

import android.location.Location;

public class LocationRecord extends MessageBuffer
{
    public LocationRecord()
    {
        // 1 + 2 + 4 + 4 + 1 + 6 + 1 = 19 bytes, so setLength stores 16.
        super(19);
    }

    public void encode(Location location)
    {
        startRecord(3);

        buffer.putInt(encodeLatitude(location.getLatitude()));
        buffer.putInt(encodeLongitude(location.getLongitude()));
        buffer.put(recordTag());
        buffer.put(encodeTime(location.getTime()));
        buffer.put(encodeAccuracy(location.getAccuracy()));

        setLength(buffer.position());
    }

    private static int encodeLatitude(double latitude)
    {
        // 2^31 / 90
        return (int) Math.floor(2.3860929422222223E07 * latitude);
    }

    private static int encodeLongitude(double longitude)
    {
        // 2^31 / 180
        return (int) Math.floor(1.1930464711111112E07 * longitude);
    }

    private static byte recordTag()
    {
        return 3;
    }

    private static byte[] encodeTime(long time)
    {
        long epoch = time + 621672192 * 100000l;
        byte[] bytes = new byte[6];

        // Least significant byte first; only the low 48 bits survive.
        for (int k = 0; k < 6; k++)
        {
            bytes[k] = (byte) (epoch & 0xff);
            epoch >>>= 8;
        }

        return bytes;
    }

    private static byte encodeAccuracy(double accuracy)
    {
        // Logarithmic scale: accuracy 0 gives 0, while accuracy 5 gives dist 2 and
        // log(2)/log(1.02) of about 35.0, which truncates to 35.
        double dist = (accuracy / 5.0d) + 1.0d;
        double diff = Math.log(dist) / Math.log(1.02d);

        return (byte) diff;
    }
}
