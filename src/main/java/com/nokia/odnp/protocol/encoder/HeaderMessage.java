/*
 * Serialises client and device details as little-endian bytes in a fixed 2048-byte buffer. Setters
 * hold the fields, encode lays them out and notes where the length slot and the end lie, setLength
 * patches that slot, and checksum and toByteArray read bytes up to the end. Calls need that order,
 * since both offsets are 0 until encode runs, and the checksum includes the length only if
 * setLength came first.
 */
package com.nokia.odnp.protocol.encoder;

import com.nokia.odnp.util.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class HeaderMessage implements Checksum.Checksummable
{
    /**
     * In the worst case encode writes 3 + 7 x 256 + 2 + 2 + 2 = 1801 bytes, because each of the
     * seven strings is capped at 255 bytes plus its length byte, so 2048 is never exceeded.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(2048);
    private final boolean blank;
    private int endOffset;
    private int lengthOffset;
    private String platform;
    private String deviceId;
    private String deviceModel;
    private int majorVersion;
    private int minorVersion;
    private String appName;
    private String language;
    private String country;
    private String carrier;

    public HeaderMessage()
    {
        this(false);
    }

    public HeaderMessage(boolean blank)
    {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.blank = blank;

        // With blank true nothing is set: strings stay null and encode as zero length, and
        // both versions encode as 0.
        if (!this.blank)
        {
            setPlatform("android");
            setDeviceId(DeviceInfo.describe());

            setDeviceModel(null);
            setMajorVersion(7);
            setMinorVersion(0);
            setAppName("terminal");
            setLanguage(null);
            setCountry(null);
            setCarrier(null);
        }
    }

    public void setPlatform(String platform)
    {
        this.platform = platform;
    }

    public String getPlatform()
    {
        return platform;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceModel(String deviceModel)
    {
        this.deviceModel = deviceModel;
    }

    public String getDeviceModel()
    {
        return deviceModel;
    }

    public void setMajorVersion(int version)
    {
        // The range is 0..255 because each version is written as one byte; e.g. 256 throws instead
        // of wrapping to 0.
        if (version >= 0 && version < 256)
        {
            majorVersion = version;
        }
        else
        {
            throw new IllegalArgumentException("Unsupported version");
        }
    }

    public void setMinorVersion(int version)
    {
        if (version >= 0 && version < 256)
        {
            minorVersion = version;
        }
        else
        {
            throw new IllegalArgumentException("Unsupported version");
        }
    }

    public byte getMajorVersion()
    {
        // Values 128..255 come back as negative bytes but keep the same bit pattern when written;
        // e.g. 200 returns -56, which is written as 0xC8.
        return (byte) (majorVersion & 0xff);
    }

    public byte getMinorVersion()
    {
        return (byte) (minorVersion & 0xff);
    }


    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCarrier(String carrier)
    {
        this.carrier = carrier;
    }

    public String getCarrier()
    {
        return carrier;
    }

    public void encode()
        throws UnsupportedEncodingException
    {
        ((Buffer) buffer).clear();

        // Write reserved bytes.
        buffer.put((byte) 0);
        buffer.put((byte) 0);

        // Write device type.
        buffer.put((byte) 3);

        writeString(getPlatform());

        writeString(getDeviceId());

        writeString(getDeviceModel());

        // Minor is written before major, so swapping these two lines changes the field layout.
        buffer.put(getMinorVersion());
        buffer.put(getMajorVersion());

        writeString(getAppName());

        writeString(getLanguage());

        writeString(getCountry());

        writeString(getCarrier());

        // Write two reserved bytes.
        buffer.putShort((short) 0);

        // Remembered so that setLength can rewrite this slot in place once the caller knows the
        // total message length.
        lengthOffset = buffer.position();
        // Save a placeholder for the length (to be updated
        // after we know the total size of the message).
        buffer.putShort((short) 0);

        setEndOffset(buffer.position());
    }

    public void setLength(int length)
    {
        // The absolute put leaves the buffer position untouched; only the low 16 bits of length
        // are stored, little-endian, so 70000 is stored as 4464.
        buffer.putShort(lengthOffset,
                        (short) (0xffff & length));
    }

    @Override
    public int checksum()
    {
        return Checksum.computeChecksum(buffer.array(),
                                        0,
                                        getEndOffset());
    }

    public byte[] toByteArray()
    {
        // Returns a copy, so later encode or setLength calls do not change arrays already handed
        // out.
        return Arrays.copyOf(buffer.array(),
                             getEndOffset());
    }

    private void setEndOffset(int endOffset)
    {
        this.endOffset = endOffset;
    }

    private int getEndOffset()
    {
        return endOffset;
    }

    /**
     * Writes a one-byte length and then the UTF-8 bytes; null and empty both give a single zero
     * byte, and longer encodings are cut at 255 bytes rather than characters, so a 300-byte string
     * writes 0xFF plus its first 255 bytes.
     */
    private void writeString(String str)
        throws UnsupportedEncodingException
    {
        byte[] value = null;
        int length = 0;

        if (str != null &&
            str.length() != 0)
        {
            value = str.getBytes("UTF-8");
            length = value.length;
        }

        if (length > 255)
        {
            length = 255;
        }

        buffer.put((byte) length);

        if (length > 0)
        {
            buffer.put(value,
                       0,
                       length);
        }
    }
}
