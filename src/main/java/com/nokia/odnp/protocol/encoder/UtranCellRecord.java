/*
 * Encodes one UTRAN cell as a tag 2 record: MCC and MNC as 16 bits, the CID as 32 bits, then a
 * flag byte. The LAC follows as 16 bits only when it is known, and the flag, 1 or 0, says whether
 * it does. The length is set to the bytes written.
 */
package com.nokia.odnp.protocol.encoder;

import com.nokia.odnp.util.UtranCellIdentity;

/**
 * 14 bytes is the exact maximum: header 3, MCC 2, MNC 2, CID 4, flag 1, LAC 2.
 */
public class UtranCellRecord extends MessageBuffer
{
    public UtranCellRecord()
    {
        super(14);
    }

    public void encode(UtranCellIdentity cell)
    {
        startRecord(2);

        buffer.putShort((short) cell.getMcc());
        buffer.putShort((short) cell.getMnc());
        // The CID takes 4 bytes here, unlike the 2-byte GERAN one.
        buffer.putInt(cell.getCid());
        buffer.put(optionalFlag(cell));

        if (cell.getLocationAreaCode() != null)
        {
            // shortValue keeps the low 16 bits of the LAC, so codes up to 65535 can be read back
            // as unsigned.
            buffer.putShort(cell.getLocationAreaCode().shortValue());
        }

        setLength(buffer.position());
    }

    private byte optionalFlag(UtranCellIdentity cell)
    {
        int flag = cell.getLocationAreaCode() != null ? 1 : 0;

        return (byte) flag;
    }
}
