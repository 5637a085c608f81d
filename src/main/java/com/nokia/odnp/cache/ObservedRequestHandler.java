/*
 * Sends the wifi and cell queries for one observed measurement set first, then fills the remaining
 * quota with other stored sets. The request ids registered for the observed set are kept in
 * outstanding. Each answer, error or reset removes ids and offers a Result to deliver, which keeps
 * the better one. When outstanding becomes empty, the kept result is reported once and the
 * listener is cleared, so later Results carry no listener and report nothing.
 */
package com.nokia.odnp.cache;

import com.nokia.odnp.cache2.FixSource;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.xml.positioning.PositionResult;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ObservedRequestHandler extends BaseRequestHandler {
  final long observedId;
  final MeasurementStore.MeasurementSource source;
  final Set outstanding;
  RequestScheduler.ResultListener listener;
  Result currentResult;

  ObservedRequestHandler(LocationServiceComponents context, MeasurementStore store, FixSource observers, RequestScheduler.ResultListener listener, long observedId) {
    super(context, store, observers);
    this.source = store.getSource();
    this.listener = listener;
    this.observedId = observedId;
    this.outstanding = new HashSet();
  }

  void collectEntries(BaseRequestHandler.Sink sink) throws IOException {
    MeasurementSet set = source.loadMeasurement(Long.valueOf(observedId));
    if (set == null) {
      // A missing observed set aborts the whole batch, and buildRequest swallows the IOException
      // and returns null data.
      throw new IOException("Observed measurement not found, id: " + observedId);
    }
    // Each registration for the observed set uses one unit of this quota of 10, which leaves 8 for
    // other sets when both kinds are requested.
    int maxEntries = 10;
    if (set.isWifiRequested()) {
      outstanding.add(Long.valueOf(sink.register(Long.valueOf(observedId), set.flatten())));
      maxEntries--;
    }

    if (set.isCellRequested()) {
      outstanding.add(Long.valueOf(sink
        .register(Long.valueOf(observedId),
        set.extract(false, true))));
      maxEntries--;
    }
    MeasurementStore.MeasurementIterator visitor = source.openVisitor();
    try {
      // The observed id is filtered out so it is not registered twice. A single-element array is
      // already sorted, as binarySearch requires.
      dispatchEntries(sink, visitor, maxEntries, new long[] { observedId });
    } finally {
      visitor.close();
    }
  }

  void onPositionResult(long req_id, PositionResult p, List entries)
  {
    // Only request ids of the observed set count here, and results for other sets in the batch are
    // ignored.
    if (outstanding.remove(Long.valueOf(req_id)))
      deliver(new Result(locationContext, listener, p, entries));
  }

  void onNotFound(long req_id, List entries)
  {
    if (outstanding.remove(Long.valueOf(req_id)))
      deliver(new Result(locationContext, listener, Result.Outcome.PosNotFound, entries));
  }

  void onError(long req_id, List entries)
  {
    if (outstanding.remove(Long.valueOf(req_id)))
      deliver(new Result(locationContext, listener, Result.Outcome.PosError, entries));
  }

  /**
   * While a listener remains, any code ends the request with an error. The scheduler is always
   * told to detach.
   */
  public boolean applyCode(int responseCode)
  {
    if (listener != null) {
      outstanding.clear();
      deliver(new Result(locationContext, listener, Result.Outcome.PosError, null));
    }
    return true;
  }

  void reset()
  {
    // Runs after every processed response, so observed requests that the server left unanswered
    // end as an error.
    if ((!outstanding.isEmpty()) && (listener != null)) {
      outstanding.clear();
      deliver(new Result(locationContext, listener, Result.Outcome.PosError, null));
    }
  }

  private void deliver(Result result) {
    if (result.supersedes(currentResult)) {
      if (currentResult != null) {
        currentResult.release();
      }
      currentResult = result;
    } else {
      result.release();
    }
    if (outstanding.isEmpty()) {
      if (currentResult != null) {
        currentResult.notifyListener();
        currentResult = null;
      } else if (listener != null) {
        listener.onError(null);
      }
      listener = null;
    }
  }

  static class Result
  {
    final LocationServiceComponents context;
    final RequestScheduler.ResultListener listener;
    final List entries;
    final PositionResult position;
    final Outcome outcome;

    Result(LocationServiceComponents context, RequestScheduler.ResultListener listener, PositionResult position, List entries)
    {
      this.context = context;
      this.listener = listener;
      outcome = Outcome.PosOk;
      this.position = position;
      this.entries = entries;
    }

    Result(LocationServiceComponents context, RequestScheduler.ResultListener listener, Outcome error, List entries) {
      this.context = context;
      this.listener = listener;
      outcome = error;
      position = null;
      this.entries = entries;
    }

    void release() {
      if (position == null);
    }

    void notifyListener()
    {
      if (listener != null)
        switch (outcome) {
          case PosError:
            listener.onError(entries);
            break;
          case PosNotFound:
            listener.onNotFound(entries);
            break;
          case PosOk:
            listener.onPositionFound(entries, position);
        }
    }

    /**
     * Ranks by outcome first, using enum ordinal PosError < PosNotFound < PosOk, so a not-found
     * result replaces an error but an error never replaces a not-found. An equal PosError or
     * PosNotFound keeps the current result. Between two PosOk results, a reliable position beats
     * an unreliable one. Otherwise the new result wins only if its position type compares greater.
     * Example: if the current result is reliable, a new unreliable PosOk loses.
     */
    boolean supersedes(Result result)
    {
      boolean ok = true;
      if (result != null) {
        int delta = outcome.compareTo(result.outcome);
        if (delta <= 0) {
          if (delta < 0)
            ok = false;
          else if (outcome != Outcome.PosOk)
            ok = false;
          else if (position == null)
            ok = false;
          else if (result.position == null) {
            if (position == null)
              ok = false;
          }
          else if ((!position.isReliable()) && (result.position.isReliable()))
            ok = false;
          else if (((!position.isReliable()) || (result.position.isReliable())) &&
            (position.getPositionType().compareTo(result.position.getPositionType()) <= 0))
            ok = false;
        }
      }
      return ok;
    }

    static enum Outcome {
      PosError, PosNotFound, PosOk;
    }
  }
}
