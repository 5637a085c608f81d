/*
 * Picks fingerprints from the store by type, lets a subclass trim them, writes one header and then
 * the chosen payloads through a DataWriter, and later deletes exactly those fingerprints.
 * uploadGroups builds a GNSS and a NONGNSS TypeGroup and calls trim. If any pages remain, it
 * writes the header and then every payload, GNSS first. The selection stays in a field until flush
 * commits it, so flush deletes nothing unless uploadGroups ran before it.
 */
package com.nokia.odnp.cache3;

import com.nokia.odnp.protocol.encoder.Checksum;
import com.nokia.odnp.protocol.encoder.HeaderMessage;
import com.nokia.odnp.protocol.encoder.ReportMessage;
import com.nokia.odnp.fingerprintstore.FingerprintSummary;
import com.nokia.odnp.fingerprintstore.PositionCache;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Base for caches that upload the stored fingerprints. The gnss and non-gnss
 * fingerprints are collected using two instances with different storeType.
 */
abstract class AbstractCache implements CacheSink {

  private final String tag;
  private final PositionCache store;
  private String sessionId;
  /**
   * Holds the last uploaded selection until flush deletes it; it is null before the first upload
   * and after each flush.
   */
  private StoreGroups groups;

  protected AbstractCache(String tag, PositionCache store) {
    this.tag = tag;
    this.store = store;
  }

  @Override
  public void flush() {
    if (null != groups) {
      groups.commit(store);
      groups = null;
      resetScaleIfNoGnss(store);
    }
  }

  @Override
  public void setSessionId(String id) {
    sessionId = id;
  }

  protected void uploadGroups(DataWriter out) throws IOException {
    groups = new StoreGroups(store);
    // Trimming must come before encoding so that the header checksum and the payloads sent
    // describe the same subset.
    trim(groups);

    if (!groups.isEmpty()) {
      writeGroups(out, groups);
      groups.sendAll(out, store);
    }
  }

  private void writeGroups(final DataWriter out, StoreGroups groups) throws IOException {
    HeaderMessage header = new HeaderMessage();

    header.setDeviceModel(tag);
    header.setCarrier(sessionId);
    header.encode();

    // The header is encoded before it joins the checksum, and its length is set only after the
    // checksum has also taken in every kept summary.
    Checksum checksum = new Checksum();
    checksum.addChecksummable(header);
    groups.encodeInto(checksum);

    header.setLength(checksum.getSum());
    out.write(header.toByteArray());
  }

  private static void resetScaleIfNoGnss(PositionCache store) {
    if (store.getEntryCount(PositionCache.FingerprintType.GNSS) == 0L) {
      store.setScale(1);
    }
  }

  protected abstract void trim(StoreGroups groups);

  static class StoreGroups {
    /**
     * LinkedHashMap keeps insertion order, so every loop over the groups handles GNSS before
     * NONGNSS.
     */
    final Map byType = new LinkedHashMap();

    StoreGroups(PositionCache store) {
      addType(store, PositionCache.FingerprintType.GNSS);
      addType(store, PositionCache.FingerprintType.NONGNSS);
    }

    void commit(final PositionCache store) {
      for (Object o : byType.values()) {
        ((TypeGroup)o).commit(store);
      }
    }

    boolean isEmpty() {
      for (Object o : byType.values()) {
        if (!((TypeGroup)o).pages.isEmpty()) {
          return false;
        }
      }

      return true;
    }

    long totalSize() {
      long result = 0;
      for (Object o : byType.values()) {
        result += ((TypeGroup)o).getSize();
      }

      return result;
    }

    void encodeInto(Checksum checksum) {
      for (Object o : byType.values()) {
        ((TypeGroup)o).encodeInto(checksum);
      }
    }

    TypeGroup getGroup(PositionCache.FingerprintType type) {
      return (TypeGroup)byType.get(type);
    }

    private void sendAll(DataWriter out, final PositionCache store) throws IOException {
      for (Object o : byType.values()) {
        ((TypeGroup)o).sendPages(out, store);
      }
    }

    private void addType(PositionCache store, PositionCache.FingerprintType storeType) {
      byType.put(storeType, new TypeGroup(store, storeType));
    }
  }

  static class TypeGroup {
    PositionCache.FingerprintType storeType;
    long size;
    /**
     * Keyed by Long timestamps in ascending order with FingerprintSummary values; size starts as
     * the store's data amount for the type, not as the sum of these summaries.
     */
    SortedMap pages;

    TypeGroup(PositionCache store, PositionCache.FingerprintType storeType) {
      this.storeType = storeType;
      this.size = store.getDataAmount(storeType);
      this.pages = store.getFingerprintSummaries(storeType);
    }

    void commit(final PositionCache store) {
      store.deleteFingerprints(storeType, pages.keySet());
      pages.clear();
    }

    long getSize() {
      return size;
    }

    long trimTo(final long maxSize) {
      if (size > maxSize) {
        if (pages.isEmpty()) {
          return reset();
        }

        final int count = pages.size();
        // keep every step-th entry so that the kept ones are spread over the whole range
        final float step = Math.max(1.0f, (float)(size / count * count) / maxSize);
        final Long[] timestamps = new Long[count];
        pages.keySet().toArray(timestamps);
        SortedMap newPages = new TreeMap();
        long newSize = 0;
        float index = 0;
        for (int i = 0; i < count; i = (int)index) {
          final Long key = timestamps[i];
          final FingerprintSummary summary = (FingerprintSummary)pages.get(key);

          // The first page that would pass maxSize ends the selection instead of being skipped, so
          // later smaller pages are not tried.
          if (maxSize < newSize + summary.getSize()) {
            break;
          }

          newPages.put(key, summary);
          newSize += summary.getSize();
          while ((int)index == i) {
            index += step;
          }
        }

        pages = newPages;
        // From here on, size is the sum of the kept summaries, and trimTo returns it so the caller
        // can hand the rest of its budget to another group.
        size = newSize;
      }

      return size;
    }

    private long reset() {
      size = 0;
      pages.clear();
      return size;
    }

    private void sendPages(final DataWriter out, final PositionCache store) throws IOException {
      for (Object key : pages.keySet()) {
        ReportMessage message = store.getFingerprint(storeType, (Long)key);
        if (message != null) {
          out.write(message.getPayload());
        }
      }
    }

    void encodeInto(Checksum checksum) {
      checksum.addAll(pages.values());
    }
  }
}
