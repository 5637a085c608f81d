package com.nokia.odnp.cache3;

import com.nokia.odnp.tracking.FingerprintCollector;
import com.nokia.odnp.fingerprintstore.PositionCache;

/**
 * Transaction statuses that are used by CacheScheduler.
 *
 */
public interface UploadState {

  /**
   * Called when the state has been set as CacheScheduler.state.
   */
  void onStart();

  /**
   * Called when fingerprints are going to be collected.
   *
   * @param collector fingerprint collector
   * @param store position cache
   */
  void onCollect(FingerprintCollector collector, PositionCache store);

  /**
   * Called on {@link CacheScheduler#stop()}
   */
  void onStop();

  /**
   * Called when state is about to be switched.
   */
  void onFinish();
}
