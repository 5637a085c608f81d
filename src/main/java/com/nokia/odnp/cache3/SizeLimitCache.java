package com.nokia.odnp.cache3;

import com.nokia.odnp.fingerprintstore.PositionCache;

import java.io.IOException;

/**
 * Cache that limits the total upload size, giving the gnss fingerprints
 * up to 90% of it.
 *
 */
public final class SizeLimitCache extends AbstractCache {

  // Maximum total fingerprints size
  private static final long MAX_TOTAL_SIZE = 10240L;

  // Maximum gnss fingerprints size. Next 10% is for non-gnss fingerprints
  private static final long MAX_GNSS_TYPE_SIZE = MAX_TOTAL_SIZE * 90 / 100;

  public SizeLimitCache(String tag, PositionCache store) {
    super(tag, store);
  }

  @Override
  public void upload(DataWriter out) throws IOException {
    uploadGroups(out);
  }

  @Override
  protected void trim(StoreGroups groups) {
    // Trims only when the total exceeds 10240. GNSS is capped at 9216, and NONGNSS gets 10240
    // minus what GNSS kept. For example, 8000 kept leaves 2240.
    long total = groups.totalSize();
    if (total > MAX_TOTAL_SIZE) {
      //set maximum size for non gnss fingerprints
      long availableTail = MAX_TOTAL_SIZE
          - trimGroup(groups.getGroup(PositionCache.FingerprintType.GNSS), MAX_GNSS_TYPE_SIZE);

      //trim size of non gnss fingerprints
      trimGroup(groups.getGroup(PositionCache.FingerprintType.NONGNSS), availableTail);
    }
  }

  private long trimGroup(final TypeGroup group, long limit) {
    // A missing group keeps nothing, so the whole limit stays for the next group.
    return (null != group) ? group.trimTo(limit) : 0;
  }
}
