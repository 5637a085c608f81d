/*
 * Encodes one GERAN cell as a tag 1 record in a MessageBuffer created with 18. MCC, MNC, LAC and
 * CID are each cut to 16 bits, then comes a flag byte, then an RX level byte only when the level
 * is known. The length is set to the bytes written.
 */
package com.nokia.odnp.protocol.encoder;

import com.nokia.odnp.cell.GeranRxLevels;
import com.nokia.odnp.util.GeranCellIdentity;

/**
 * Tag 1 body: four 2-byte fields, a flag, then an optional RX level byte.
 */
public class GeranCellRecord extends MessageBuffer
{
   public GeranCellRecord()
   {
       super(18);
   }

   public void encode(GeranCellIdentity cell)
   {
       startRecord(1);

       buffer.putShort((short) cell.getMcc());
       buffer.putShort((short) cell.getMnc());
       buffer.putShort((short) cell.getLocationAreaCode());
       buffer.putShort((short) cell.getCid());

       buffer.put(optionalFlag(cell));

       // -1 marks an absent level; the flag byte tells the reader whether this byte follows.
       if (cell.getRxLevel() != -1)
       {
           buffer.put(encodeRxLevel(cell));
       }

       // The length is the position after the last byte, so it counts whatever startRecord wrote
       // too.
       setLength(buffer.position());
   }

   private byte optionalFlag(GeranCellIdentity cell)
   {
       int flag = cell.getRxLevel() != -1 ? 1 : 0;

       return (byte) flag;
   }

   private byte encodeRxLevel(GeranCellIdentity cell)
   {
       // GeranRxLevels maps the dBm value, and the result is cut to its low byte.
       return (byte) GeranRxLevels.dbmToRxLevel(cell.getRxLevel());
   }
}
