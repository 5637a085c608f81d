/*
 * Accumulates 16-bit additive checksums: an instance starts at 1 and adds each value or
 * Checksummable result modulo 65536, while the static helpers sum the unsigned bytes of an array
 * starting from 0.
 */
package com.nokia.odnp.protocol.encoder;

import java.util.Collection;
import java.util.Iterator;

/**
 * Utility class for computing 16-bit wide additive checksums.
 */
public final class Checksum
{
    private int sum;

    public Checksum()
    {
        reset();
    }

    public void addValue(int value)
    {
        // Only the low 16 bits of value count and the total wraps at 65536; e.g. a sum of 0xfff0
        // plus 0x12345 becomes 0xfff0 + 0x2345 = 0x12335, masked to 0x2335.
        sum = (sum + (value & 0xffff)) & 0xffff;
    }

    public void addChecksummable(Checksummable value)
    {
        addValue(value.checksum());
    }

    public void addAll(Collection checksummables)
    {
        for (Iterator iter = checksummables.iterator();
             iter.hasNext(); /* empty */)
        {
            Checksummable value = (Checksummable) iter.next();
            addChecksummable(value);
        }
    }

    public void reset()
    {
        sum = 1;
    }

    public int getSum()
    {
        return sum;
    }

    public static int computeChecksum(byte[] data)
    {
        return computeChecksum(data, 0, data.length);
    }

    public static int computeChecksum(byte[] data, int index, int length)
    {
        int sum = 0;

        for (int k = 0; k < length; k++)
        {
            int value = data[index + k] & 0xff;
            sum = (sum + value) & 0xffff;
        }

        return sum;
    }

    public static interface Checksummable
    {
        public abstract int checksum();
    }
}
