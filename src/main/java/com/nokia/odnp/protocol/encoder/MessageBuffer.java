/*
 * Base for fixed-size little-endian records made of a tag byte and a two-byte count of the bytes
 * that follow; subclasses call startRecord, put fields, then setLength before writeTo.
 */
package com.nokia.odnp.protocol.encoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class MessageBuffer
{
    protected final ByteBuffer buffer;

    public MessageBuffer(int size)
    {
        this.buffer = ByteBuffer.allocate(size);

        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public void writeTo(OutputStream out) throws IOException
    {
        out.write(buffer.array(),
                  0,
                  getLength());
    }

    protected void startRecord(int tag)
    {
        ((Buffer) buffer).clear();

        buffer.put((byte) tag);
        buffer.putShort((short) 0);
    }

    protected void setLength(int length)
    {
        // The stored length excludes the 3-byte prefix; e.g. position 19 stores 16, and getLength
        // adds the 3 back.
        buffer.putShort(1, (short) (length - 3));
    }

    protected int getLength()
    {
        return buffer.getShort(1) + 3;
    }
}
