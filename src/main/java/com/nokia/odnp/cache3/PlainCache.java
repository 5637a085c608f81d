package com.nokia.odnp.cache3;

import com.nokia.odnp.fingerprintstore.PositionCache;

import java.io.IOException;

/**
 * Cache that uploads all stored fingerprints without trimming.
 *
 */
public final class PlainCache extends AbstractCache {

  public PlainCache(String tag, PositionCache store) {
    super(tag, store);
  }

  @Override
  public void upload(DataWriter out) throws IOException {
    uploadGroups(out);
  }

  /**
   * Both groups are sent in full, so the upload size is bounded only by the store.
   */
  @Override
  protected void trim(final StoreGroups groups) {
    // no trimming
  }
}
