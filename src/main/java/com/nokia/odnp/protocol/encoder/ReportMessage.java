/*
 * Assembles a report payload: setters collect an optional Wi-Fi list, serving cell and location,
 * and encode writes the header and one record per item into a growing byte stream and stores the
 * bytes. getPayload, getPayloadLength and checksum read that stored array. The header's record
 * count comes from the same fields that decide which records are written, so both must change
 * together. payload stays null until encode or setPayload runs.
 */
package com.nokia.odnp.protocol.encoder;

import android.location.Location;

import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.GeranCellIdentity;
import com.nokia.odnp.util.UtranCellIdentity;
import com.nokia.odnp.util.WifiAccessPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;

/**
 * The payload is a 6-byte header followed by Wi-Fi, serving-cell and location records, in that
 * order.
 */
public class ReportMessage implements Checksum.Checksummable
{
    private long timestamp;
    private Location location;
    private List wifiAccessPoints;
    private CellIdentity servingCell;
    private byte[] payload;

    public ReportMessage(long timestamp)
    {
        setTimestamp(timestamp);
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    public Location getLocation()
    {
        return location;
    }

    /**
     * Empty lists are stored as null so that encode and countRecords need only a null check; the
     * given list reference itself is kept.
     */
    public void setWifiAccessPoints(List wifiAccessPoints)
    {
        if (wifiAccessPoints != null &&
            wifiAccessPoints.size() > 0)
        {
            this.wifiAccessPoints = wifiAccessPoints;
        }
        else
        {
            this.wifiAccessPoints = null;
        }
    }

    public List getWifiAccessPoints()
    {
        return wifiAccessPoints;
    }

    public void setServingCell(CellIdentity servingCell)
    {
        // instanceof is false for null, so null is rejected too, and a serving cell once set
        // cannot be cleared.
        if (servingCell instanceof GeranCellIdentity ||
            servingCell instanceof UtranCellIdentity)
        {
            this.servingCell = servingCell;
        }
        else
        {
            throw new IllegalArgumentException("Unsupported serving cell measurement");
        }
    }

    public CellIdentity getServingCell()
    {
        return servingCell;
    }

    public int getPayloadLength()
    {
        return payload.length;
    }

    @Override
    public int checksum()
    {
        // Sums every payload byte starting from 0, unlike a Checksum instance, which starts at 1.
        return Checksum.computeChecksum(payload);
    }

    public void encode() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

        writeHeader(out);

        if (wifiAccessPoints != null)
        {
            for (Iterator iter = wifiAccessPoints.iterator();
                 iter.hasNext(); /* empty */)
            {
                WifiAccessPointRecord wifiRecord = new WifiAccessPointRecord();
                WifiAccessPoint wifi = (WifiAccessPoint) iter.next();
                wifiRecord.encode(wifi);
                wifiRecord.writeTo(out);
            }
        }

        // At most one cell record is written, chosen by the serving cell's type; with no serving
        // cell set, none is written.
        if (servingCell instanceof GeranCellIdentity)
        {
            GeranCellRecord gsmRecord = new GeranCellRecord();
            gsmRecord.encode((GeranCellIdentity) servingCell);
            gsmRecord.writeTo(out);
        }
        else if (servingCell instanceof UtranCellIdentity)
        {
            UtranCellRecord wcdmaRecord = new UtranCellRecord();
            wcdmaRecord.encode((UtranCellIdentity) servingCell);
            wcdmaRecord.writeTo(out);
        }

        if (location != null)
        {
            LocationRecord locationRecord = new LocationRecord();
            locationRecord.encode(location);
            locationRecord.writeTo(out);
        }

        setPayload(out.toByteArray());
    }

    public void setPayload(byte[] payload)
    {
        this.payload = payload;
    }

    public byte[] getPayload()
    {
        return payload;
    }

    private void writeHeader(OutputStream out) throws IOException
    {
        // Six bytes: the timestamp divided by 1000 and cast to int, keeping the low 32 bits (e.g.
        // 1234567 becomes 1234), then type byte 20 and a record-count byte.
        ByteBuffer buffer = ByteBuffer.allocate(6);

        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Encode the time stamp.
        buffer.putInt((int) (getTimestamp() / 1000));

        // Encode the message type (always 20).
        buffer.put((byte) 20);

        // Encode the number of records in this message.
        buffer.put((byte) (countRecords() & 0xff));

        out.write(buffer.array());
    }

    /**
     * Counts each Wi-Fi entry plus one for a serving cell and one for a location; the header keeps
     * only the low 8 bits, so 300 records would be written as 44.
     */
    private int countRecords()
    {
        int count = 0;

        if (wifiAccessPoints != null)
        {
            count += wifiAccessPoints.size();
        }

        if (servingCell != null)
        {
            count += 1;
        }

        if (location != null)
        {
            count += 1;
        }

        return count;
    }
}
