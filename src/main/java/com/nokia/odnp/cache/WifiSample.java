/*
 * Pairs a wifi access point's MAC address and optional signal strength with a two-part key that
 * the codec hashes from the MAC.
 */
package com.nokia.odnp.cache;

import com.nokia.odnp.util.SecureCodec;
import com.nokia.odnp.util.WifiAccessPoint;

import java.nio.LongBuffer;

public class WifiSample
{
  private SampleKey key;
  private WifiAccessPoint measurement;

  WifiSample(SecureCodec codec, WifiAccessPoint x)
  {
    this(codec, x.getMacAddress(), x.getRssi());
  }

  WifiSample(SecureCodec codec, String macAddress, Integer rssi) {
    key = new SampleKey(codec, macAddress);
    // Builds a new WifiAccessPoint that holds only the MAC and RSSI, not the caller's object.
    measurement = new WifiAccessPoint();
    measurement.setMacAddress(macAddress);
    if (rssi != null)
      measurement.setRssi(rssi.intValue());
  }

  public SampleKey getKey()
  {
    return key;
  }

  public int getRank() {
    // A missing reading gives Integer.MAX_VALUE, which is larger than any real value such as -40.
    return measurement.getRssi() == null ? Integer.MAX_VALUE : measurement.getRssi().intValue();
  }

  public WifiAccessPoint getMeasurement() {
    return measurement;
  }

  public static class SampleKey
  {
    private final long keyLow;
    private final long keyHigh;
    private final String macAddress;

    SampleKey(SecureCodec codec, String macAddress)
    {
      this.macAddress = macAddress;
      LongBuffer buffer = codec.computeHash(macAddress);
      // The first long read becomes keyLow and the second becomes keyHigh, so the buffer must hold
      // at least two.
      keyLow = buffer.get();
      keyHigh = buffer.get();
    }

    long getKeyLow() {
      return keyLow;
    }

    long getKeyHigh() {
      return keyHigh;
    }

    public String getMacAddress() {
      return macAddress;
    }
  }
}
