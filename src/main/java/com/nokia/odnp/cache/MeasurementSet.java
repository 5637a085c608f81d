/*
 * Holds one scan's wifi and cell measurements, each wrapped with a codec-derived key, plus flags
 * that mark which kinds to send to the server. A set is either built from a raw measurement list
 * split by type, or built ready-made through of with an id. extract and flatten unwrap the entries
 * back into plain measurement lists.
 */
package com.nokia.odnp.cache;

import com.nokia.odnp.util.ComparableItem;
import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.SecureCodec;
import com.nokia.odnp.util.WifiAccessPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeasurementSet
{
  private RequestManager.Priority priority;
  private long timestampMillis;
  private Long id;
  private boolean cellRequested;
  private boolean wifiRequested;
  private List cellEntries;
  private List wifiEntries;

  /**
   * Both entry lists stay null until of assigns them, and the list-building constructor leaves id
   * null.
   */
  private MeasurementSet(long id)
  {
    this.id = Long.valueOf(id);
  }

  MeasurementSet(List measurements, SecureCodec codec) {
    if (measurements == null) {
      throw new IllegalArgumentException("null measurements given");
    }
    cellEntries = new ArrayList();
    wifiEntries = new ArrayList(measurements.size());
    // Items that are neither a WifiAccessPoint nor a CellIdentity are dropped without notice.
    for (ComparableItem x : (List<ComparableItem>) measurements) {
      if ((x instanceof WifiAccessPoint)) {
        wifiEntries.add(new WifiSample(codec, (WifiAccessPoint)x));
      }
      else if ((x instanceof CellIdentity))
        cellEntries.add(new PersistedRecord(codec, (CellIdentity)x));
    }
  }

  static MeasurementSet of(long id, List wifi, List cell) {
    MeasurementSet set = new MeasurementSet(id);
    set.wifiEntries = wifi;
    set.cellEntries = cell;
    return set;
  }

  Long getId()
  {
    return id;
  }

  void markCellRequested() {
    cellRequested = true;
  }

  public boolean isCellRequested() {
    return cellRequested;
  }

  void markWifiRequested() {
    wifiRequested = true;
  }

  public boolean isWifiRequested() {
    return wifiRequested;
  }

  /**
   * Wifi measurements come first, then cells. A null list adds nothing, so a set built by of with
   * null lists yields an empty list.
   */
  public List extract(boolean includeWifi, boolean includeCells)  {
    ArrayList flattened = new ArrayList();
    if ((includeWifi) && (wifiEntries != null)) {
      for (WifiSample sample : (List<WifiSample>) wifiEntries) {
        flattened.add(sample.getMeasurement());
      }
    }
    if ((includeCells) && (cellEntries != null)) {
      for (PersistedRecord sample : (List<PersistedRecord>) cellEntries) {
        flattened.add(sample.getMeasurement());
      }
    }

    return flattened;
  }

  public List flatten() {
    return extract(true, true);
  }

  void setPriority(RequestManager.Priority prio) {
    priority = prio;
  }

  /**
   * Takes seconds and stores milliseconds, so 5 becomes 5000.
   */
  void setTimestamp(long seconds) { timestampMillis = (1000L * seconds); }

  public List getWifiEntries()
  {
    return Collections.unmodifiableList(wifiEntries);
  }

  public List getCellEntries() {
    return Collections.unmodifiableList(cellEntries);
  }
}
