package com.nokia.odnp.cache3;

import com.nokia.odnp.tracking.FingerprintCollector;
import com.nokia.odnp.fingerprintstore.PositionCache;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.service.task.WorkerThread;
import com.nokia.odnp.transfer.NetworkFlags;
import com.nokia.odnp.transfer.RequestParams;

/**
 * Schedules the uploads of the collected fingerprints.
 *
 */
public final class CacheScheduler {
  private final LocationServiceComponents components;

  /**
   * Current transaction state.
   */
  private volatile UploadState state;

  private final WorkerThread worker = new WorkerThread("fu");

  private volatile boolean running = true;

  private volatile String endpoint;

  /**
   * Cache scheduler constructor.
   *
   * @param components provider of the session factory and the client
   */
  public CacheScheduler(LocationServiceComponents components) {
    this.components = components;
    // The first collect() moves from idle to collecting.
    state = new IdleState();
  }

  /**
   * Change the transaction state. Run onFinish() on the previous state and
   * onStart() on the new one.
   *
   * @param newState New transaction state.
   */
  private synchronized void setState(UploadState newState) {
    // An equal state is ignored, so onFinish() and onStart() run only on a real change.
    if (state == null || !state.equals(newState)) {
      state.onFinish();
      state = newState;
      if (state != null) {
        state.onStart();
      }
    }
  }

  public boolean collect(FingerprintCollector collector, PositionCache store) {
    if (store == null) {
      throw new IllegalArgumentException("store is null");
    }
    if (collector == null) {
      throw new IllegalArgumentException("collector is null");
    }

    // The worker must run before CollectingState schedules its wakeup task on it.
    worker.start();
    // Only IdleState reacts. Further collects while collecting do nothing.
    state.onCollect(collector, store);

    return true;
  }

  /**
   * Stop transaction processing.
   */
  public void stop() {
    // While collecting, this returns to idle, whose switch cancels the wakeup and closes the
    // transaction before the worker quits.
    state.onStop();
    worker.quit();
  }

  /**
   * Create transaction allowing free and home networks.
   *
   * @param listener Transaction listener.
   * @param store Position cache.
   * @return UploadTransaction object
   */
  private UploadTransaction createFreeAndHomeTransaction(
      UploadTransaction.TransactionListener listener, PositionCache store) {

    RequestParams requestParams = new RequestParams();
    requestParams.put(RequestParams.ParamKey.NwUsage, NetworkFlags.NetworkUsage.FreeAndHomeNw.toString());

    // Attached, so prepared stays false and a non-free network leads to the size-limited upload.
    return createTransaction(listener, store, requestParams, true);
  }

  /**
   * Create transaction restricted to free networks.
   *
   * @param listener Transaction listener.
   * @param store Position cache.
   * @return UploadTransaction object
   */
  private UploadTransaction createOnlyFreeTransaction(
      UploadTransaction.TransactionListener listener, PositionCache store) {

    RequestParams requestParams = new RequestParams();
    requestParams.put(RequestParams.ParamKey.NwUsage, NetworkFlags.NetworkUsage.OnlyFree.toString());

    return createTransaction(listener, store, requestParams, true);
  }

  private UploadTransaction createTransaction(
      UploadTransaction.TransactionListener listener, PositionCache store,
      RequestParams requestParams, boolean attached) {
    UploadTransaction transaction = UploadTransaction.create(
        listener, components.getNpsClient(), store, components.getClient(), endpoint
    );

    if (transaction == null) {
      return
          null;
    }

    try {
      if (attached) {
        if (!transaction.attach(requestParams)) {
          throw new RuntimeException("createSlpGwTransaction attach failed");
        }
      } else {
        if (!transaction.prepare(requestParams)) {
          throw new RuntimeException("createSlpGwTransaction prepare failed");
        }
      }
      return transaction;
    } catch (Exception e) {
      transaction.close();
    }
    return null;
  }

  /**
   * Does not do anything. Base class.
   */
  class NullState implements UploadState {

    @Override
    public void onStart() {
      // do nothing
    }

    @Override
    public void onCollect(FingerprintCollector collector, PositionCache store) {
      // do nothing
    }

    @Override
    public void onStop() {
      // do nothing
    }

    @Override
    public void onFinish() {
      // do nothing
    }
  }

  /**
   * Idle state for not running thread.
   */
  class IdleState extends NullState {

    @Override
    public void onCollect(FingerprintCollector collector, PositionCache store) {
      // start collecting
      setState(new CollectingState(collector, store));
    }

  }

  /**
   * Thread is running and collecting the needed data.
   */
  class CollectingState extends NullState implements UploadTransaction.TransactionListener {

    UploadTransaction transaction;
    final FingerprintCollector collector;
    final PositionCache store;
    WorkerThread.Task wakeup;

    CollectingState(FingerprintCollector collector, PositionCache store) {
      this.collector = collector;
      this.store = store;
      // One task per collecting state, reused for every reschedule. It is cancelled before each
      // new schedule.
      this.wakeup = new TimerTask(worker);
    }

    @Override
    public void onStart() {
      scheduleUpload();
    }

    @Override
    public void onFinish() {
      cancelTransaction();
    }

    @Override
    public void onStop() {
      setState(new IdleState());
    }

    @Override
    public boolean canProceed() {
      // The pending wakeup is dropped, and the upload continues only while the collector is idle.
      wakeup.cancel();
      return collector.goIdle();
    }

    @Override
    public void abort() {
      collector.wake();
      cancelTransaction();
      // Retries one hour (3600000 ms) later. The stored fingerprints are kept.
      worker.schedule(wakeup, 3600000);
    }

    @Override
    public void finish() {
      collector.wake();
      // The final reply reset the store timestamp, so the next schedule waits the full 3 days.
      scheduleUpload();
    }

    private void scheduleUpload() {
      // Closes any earlier transaction so only one session is open at a time.
      cancelTransaction();

      long now = System.currentTimeMillis();
      long diff = now - store.getTimestamp();

      if (diff < 0) {
        // The clock moved backwards, so the window restarts instead of using a negative age.
        store.setTimestamp(now);
        diff = 0;
      }

      // 259200000 ms = 3 days, 604800000 ms = 7 days
      if ((store.getTotalEntryCount() == 0)
          && (diff >= 259200000L)) {  // rollback timestamp
        // An empty store restarts its window, so no upload is tried with nothing to send.
        store.setTimestamp(now);
        diff = 0;
      }

      // After 7 days, home networks are allowed too, and no wakeup is scheduled. The transaction
      // callbacks drive the next step; without a transaction it is retried an hour later.
      if (diff >= 604800000L) {
        transaction = createFreeAndHomeTransaction(this, store);
        if (transaction == null) {
          worker.schedule(wakeup, 3600000);
        }
      } else {
        long pauseTime;
        if (diff >= 259200000L) {
          transaction = createOnlyFreeTransaction(this, store);
          // Example: at 4 days, only free networks are allowed, and the wakeup fires 3 days later
          // at the 7-day mark.
          pauseTime = 604800000L - diff;
        } else {
          // Example: at 1 day, the wait is 172800000 ms until the 3-day mark.
          pauseTime = 259200000L - diff;
        }
        worker.schedule(wakeup, Math.max(0, pauseTime));
      }
    }

    private void cancelTransaction() {
      wakeup.cancel();
      if (transaction != null) {
        transaction.close();
        transaction = null;
      }
    }

    /**
     * Timer task that reruns the upload scheduling.
     */
    class TimerTask extends WorkerThread.Task {
      TimerTask(WorkerThread worker) {
        // The task is an inner class of WorkerThread, so it must be bound to this worker.
        worker.super();
      }

      @Override
      public void run() {
        scheduleUpload();
      }
    }
  }
}
