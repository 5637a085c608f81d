/*
 * Builds background positioning requests from the measurement sets that the store's iterator
 * yields, and ignores every outcome. The result callbacks and reset do nothing, and applyCode
 * returns false, so an error code does not make the scheduler detach the handle.
 */
package com.nokia.odnp.cache;

import com.nokia.odnp.cache2.FixSource;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.xml.positioning.PositionResult;

import java.util.List;

class IdleRequestHandler extends BaseRequestHandler {
  final MeasurementStore.MeasurementSource source;

  IdleRequestHandler(LocationServiceComponents context, MeasurementStore store, FixSource observers) {
    super(context, store, observers);
    this.source = store.getSource();
  }

  void collectEntries(BaseRequestHandler.Sink sink) {
    MeasurementStore.MeasurementIterator it = source.openVisitor();
    try {
      // No set id is filtered out, so only the quota limits the batch.
      int maxEntries = 10;
      dispatchEntries(sink, it, maxEntries, null);
    } finally {
      it.close();
    }
  }

  void onPositionResult(long req_id, PositionResult p, List entries) {
  }

  void onNotFound(long req_id, List entries) {
  }

  void onError(long req_id, List entries) {
  }

  public boolean applyCode(int responseCode) {
    return false;
  }

  void reset() {
  }
}
