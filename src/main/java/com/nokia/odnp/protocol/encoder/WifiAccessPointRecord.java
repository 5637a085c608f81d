/*
 * Encodes one access point as a tag 5 record: a zero 16-bit field, the MAC bytes and a flag byte,
 * then the RSSI byte only when an RSSI is known. The length is set to the bytes written.
 */
package com.nokia.odnp.protocol.encoder;

import com.nokia.odnp.util.WifiAccessPoint;

/**
 * 13 bytes holds a MAC of at most 6 bytes; a longer array overflows the buffer.
 */
public class WifiAccessPointRecord extends MessageBuffer
{
   public WifiAccessPointRecord()
   {
       super(13);
   }

   public void encode(WifiAccessPoint wifi)
   {
       startRecord(5);

       byte[] bytes = wifi.getMacBytes();

       buffer.putShort((short) 0);
       buffer.put(bytes);
       buffer.put(optionalFlag(wifi));

       // The RSSI byte is present only when the flag is 1.
       if (wifi.getRssi() != null)
       {
           // byteValue keeps the low 8 bits, so RSSI values from -128 to 127 pass unchanged.
           buffer.put(wifi.getRssi().byteValue());
       }

       setLength(buffer.position());
   }

   private static byte optionalFlag(WifiAccessPoint wifi)
   {
       int flag = wifi.getRssi() != null ? 1 : 0;

       return (byte) flag;
   }
}
