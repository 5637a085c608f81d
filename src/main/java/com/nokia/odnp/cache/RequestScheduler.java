/*
 * Drives positioning exchanges over one transfer session. It tracks one background handle and one
 * high-precision handle in fields, and keeps a ResponseHandler per handle in handlers. The session
 * calls onReadyToSend, where the handler builds the request body, then onData or onEvent, where
 * the handler's result decides whether the handle is detached. A high-precision request first
 * detaches any running handles. Background work starts only when both handle fields are zero and
 * the store has sets. Handles are removed only on event 2207.
 */
package com.nokia.odnp.cache;

import com.nokia.odnp.cache2.FixSource;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.transfer.NetworkFlags;
import com.nokia.odnp.transfer.RequestParams;
import com.nokia.odnp.transfer.Session;
import com.nokia.odnp.xml.positioning.DownloadConfig;
import com.nokia.odnp.xml.positioning.PositionResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestScheduler implements Session.Listener {
  private long lowHandle = 0L;
  private long highHandle = 0L;
  private boolean ready;
  private final LocationServiceComponents context;
  private final MeasurementStore store;
  private final Session session;
  private final FixSource observers;
  final Map handlers;

  RequestScheduler(LocationServiceComponents context, MeasurementStore store, FixSource observers)
  {
    this.context = context;
    this.session = context.getNpsClient().createSession();
    this.store = store;
    this.observers = observers;
    this.handlers = new HashMap();
  }

  synchronized void requestLocation(Long msmtId, ResultListener listener) {
    startHighPrecision(msmtId, listener);
  }

  synchronized void startBackground() {
    startLowPower();
  }

  synchronized void onTimeout(long uptimeMillis) {
    // Timeouts below 10000 are ignored. Later ones retry background work, which still needs both
    // handle fields to be free.
    if (uptimeMillis >= 10000L)
      startLowPower();
  }

  boolean open() {
    RequestParams params = new RequestParams();
    params.put(RequestParams.ParamKey.ElementType, DownloadConfig.downloadType.toString());
    params.put(RequestParams.ParamKey.ProtocolType, "position");
    params.put(RequestParams.ParamKey.ProtocolVersion, "3.0");
    params.put(RequestParams.ParamKey.ContentEncoding, "8bit");
    params.put(RequestParams.ParamKey.ContentType, "text/xml; charset=utf-8");
    int rc = session.attach(this, params);
    // Result codes 0 and 2102 both count as attached.
    ready = ((rc == 0) || (rc == 2102));
    return ready;
  }

  void close() {
    session.close();
    ready = false;
  }

  boolean isReady() {
    return ready;
  }

  /**
   * Used when the session cannot prepare a handle. The listener gets an error with the set's
   * entries, or null entries if the set is gone.
   */
  private void notifyFallback(long msmtId, ResultListener listener) {
    MeasurementStore.MeasurementSource source = store.getSource();
    MeasurementSet set = source.loadMeasurement(Long.valueOf(msmtId));
    if (set != null)
      listener.onError(set.flatten());
    else
      listener.onError(null);
  }

  private void startLowPower()
  {
    // A nonzero handle in either field blocks a new background attach, so background work does not
    // overlap itself or a high-precision request.
    if ((lowHandle == 0L) && (highHandle == 0L))
    {
      if (!store.getSource().isEmpty()) {
        RequestParams params = new RequestParams();
        params.put(RequestParams.ParamKey.NwUsage, NetworkFlags.NetworkUsage.OnlyFree.toString());
        Session.Outcome attach = session.attach(params);
        if (attach.code() == 0) {
          handlers.put(Long.valueOf(attach.handle()), new IdleRequestHandler(context, store, observers));
          lowHandle = attach.handle();
        }
      }
    }
  }
  synchronized void startHighPrecision(Long msmtId, ResultListener listener) {
    // Running exchanges are detached so the new request gets the session. Their handlers stay in
    // the map until the session reports 2207 for them.
    if (highHandle != 0L) {
      session.detach(highHandle);
    }
    if (lowHandle != 0L) {
      session.detach(lowHandle);
    }
    RequestParams params = new RequestParams();
    params.put(RequestParams.ParamKey.NwUsage, NetworkFlags.NetworkUsage.Any.toString());
    Session.Outcome attach = session.prepare(params);
    if (attach.code() == 0) {
      handlers.put(Long.valueOf(attach.handle()), new ObservedRequestHandler(context, store, observers,
        listener, msmtId.longValue()));
      highHandle = attach.handle();
    } else {
      // When prepare fails, the listener is answered at once from stored data.
      notifyFallback(msmtId.longValue(), listener);
    }
  }
  private synchronized void removeHandle(long handle) {
    if (lowHandle == handle)
      lowHandle = 0L;
    else if (highHandle == handle)
      highHandle = 0L;
    handlers.remove(Long.valueOf(handle));
  }

  @Override
  public synchronized void onReadyToSend(long handle) {
    ResponseHandler rh = (ResponseHandler)handlers.get(Long.valueOf(handle));
    if (rh != null) {
      byte[] data = rh.buildRequest();
      // A nonzero send result is handled like a session event for this handle.
      int rc = session.send(data, true, handle);
      if (rc != 0)
        onEvent(rc, handle);
    }
  }

  @Override
  public synchronized void onData(byte[] data, long handle, int responseCode) {
    ResponseHandler rh = (ResponseHandler)handlers.get(Long.valueOf(handle));
    if (rh != null) {
      if (rh.handleResponse(data, responseCode))
        session.detach(handle);
    }
  }

  @Override
  public synchronized void onEvent(int event, long handle) {
    ResponseHandler rh = (ResponseHandler)handlers.get(Long.valueOf(handle));
    if (rh != null)
      switch (event) {
      case 2207:
        removeHandle(handle);
        break;
      default:
        if (rh.handleCode(event))
          session.detach(handle);
      }
  }

  public static abstract interface ResultListener
  {
    public abstract void onPositionFound(List entries, PositionResult position);

    public abstract void onNotFound(List entries);

    public abstract void onError(List entries);
  }
}
