/*
 * Accepts scan batches as Requests, stores each one through the measurement store, and hands it to
 * the scheduler. A Request with a ResultListener is raised to High priority and starts a
 * high-precision lookup for that measurement. A Request without one starts background batching of
 * the stored sets. isActive opens the store, then the scheduler, and both must report ready before
 * dispatch does anything; close shuts them in the opposite order.
 */
package com.nokia.odnp.cache;

import android.database.sqlite.SQLiteException;

import com.nokia.odnp.cache2.FixSource;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.ScanBatch;

public class RequestManager {
  private final LocationServiceComponents context;
  private final MeasurementStore.MeasurementLookup lookup;
  private final RequestScheduler scheduler;
  private final MeasurementStore store;

  public RequestManager(LocationServiceComponents context, FixSource observers) {
    this.context = context;
    this.store = new MeasurementStore(context);
    this.lookup = store.getLookup();
    this.scheduler = new RequestScheduler(context, this.store, observers);
  }

  public Request newRequest(ScanBatch batch) {
    return new Request(batch);
  }

  boolean dispatch(Request request) {
    boolean result = false;

    // Returns false without storing anything when either side does not report ready.
    if (store.isReady() && scheduler.isReady()) {
      if (request.getListener() != null) {
        // When a listener is present, this overrides any priority the caller set.
        request.setPriority(RequestManager.Priority.High);
      }
      try {
        Long msmtId = lookup.storeMeasurement(request);
        // A null id means nothing was stored, so dispatch reports false and never calls the
        // listener.
        if (msmtId != null) {
          if (request.getListener() != null)
            scheduler.requestLocation(msmtId, request.getListener());
          else {
            scheduler.startBackground();
          }
          result = true;
        }
      } catch (SQLiteException localSQLiteException) {
      }
    }
    return result;
  }

  public void onTimeout(long uptimeMillis) {
    scheduler.onTimeout(uptimeMillis);
  }

  public boolean isActive() {
    return (store.open()) && (scheduler.open());
  }

  public void close() {
    scheduler.close();
    store.close();
  }

  public void flush() {
    store.reset();
  }

  public static enum Priority
  {
    /**
     * Weights rise by 10 per step, from Vip up to Low.
     */
    Vip(0), High(10), Medium(20), Low(30);

    private final int weight;

    private Priority(int weight) {
      this.weight = weight;
    }

    public int getWeight() {
      return this.weight;
    }
  }

  public class Request {
    private Priority priority;
    private RequestScheduler.ResultListener listener;
    private boolean cellRequested;
    private boolean wifiRequested;
    private final MeasurementSet measurements;
    private final int batchId;

    Request(ScanBatch batch) {
      this.measurements = new MeasurementSet(batch.getAll(),
              RequestManager.this.context.getDeviceCodec());
      this.batchId = batch.getId();
    }

    public void markCellRequested() {
      cellRequested = true;
    }

    public void markWifiRequested() {
      wifiRequested = true;
    }

    public void setPriority(RequestManager.Priority prio) {
      priority = prio;
    }

    public boolean submit() {
      return submit(null);
    }

    /**
     * The listener is stored on the request before dispatch reads it to choose a path.
     */
    public boolean submit(RequestScheduler.ResultListener listener) {
      this.listener = listener;
      return RequestManager.this.dispatch(this);
    }

    public boolean isCellRequested() {
      return cellRequested;
    }

    public boolean isWifiRequested() {
      return wifiRequested;
    }

    public MeasurementSet getMeasurements() {
      return measurements;
    }

    public RequestManager.Priority getPriority() {
      return priority;
    }

    public RequestScheduler.ResultListener getListener() {
      return listener;
    }
  }
}
