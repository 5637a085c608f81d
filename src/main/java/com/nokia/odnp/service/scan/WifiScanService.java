/*
 * Runs wifi scans on a handler service and reports each outcome to one Listener. beginScan queues
 * a scan task. That task either reports the scanner unavailable or busy, or starts a scan and arms
 * a 10-second timeout task. When the scanner signals completion, the pending timeout is cancelled,
 * and the result is filtered through the current filter chain and delivered. The result is flagged
 * incomplete if the timeout had already gone. Listener registration with the scan manager follows
 * the service's start and stop.
 */
package com.nokia.odnp.service.scan;

import com.nokia.odnp.filter.FilterChain;
import com.nokia.odnp.filter.ScanManager;
import com.nokia.odnp.service.core.HandlerService;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.ScanBatch;

public class WifiScanService extends HandlerService implements ScanManager.ScanListener
{
   /**
    * Handler task ids are the ordinals of these values, so scan and timeout tasks can be checked
    * and cancelled separately.
    */
   private enum ScanTrigger
   {
      Timeout,
      Scan
   }

   private final LocationServiceComponents locationService;
   private final ScanManager scanner;
   private final Listener listener;
   private FilterChain filterChain;

   public WifiScanService(LocationServiceComponents service, Listener listener)
   {
      super("WS");
      this.locationService = service;
      this.scanner = service.getScanManager();
      this.listener = listener;
   }

   public void beginScan()
   {
      // A scan task is queued only when neither a scan task nor a timeout task is pending, so at
      // most one scan cycle runs at a time and repeated calls meanwhile do nothing.
      if (!isPending(ScanTrigger.Scan.ordinal()))
      {
         if (!isPending(ScanTrigger.Timeout.ordinal()))
         {
            if (!schedule(new ScanTask(), 0L))
               return;
         }
      }
   }

   public void cancelAll()
   {
      cancel(ScanTrigger.Scan.ordinal());
      cancel(ScanTrigger.Timeout.ordinal());
   }

   public void setFilterChain(FilterChain filterChain)
   {
      this.filterChain = filterChain;
   }

   @Override
   protected void onStart()
   {
      scanner.addListener(this);
   }

   @Override
   protected void onStop()
   {
      // Pending tasks are cancelled before the listener is removed, so no timeout reaches the
      // listener after stopping.
      cancelAll();
      scanner.removeListener(this);
   }

   private void runScan()
   {
      // Each run ends in one of three ways: unavailable, busy, or a scan with a timeout armed.
      if (!scanner.isEnabled())
      {
         reportUnavailable();
         return;
      }
      if (!scanner.startScan())
      {
         reportBusy();
         return;
      }
      // If the result arrives within 10,000 ms, onScanComplete cancels this task. Otherwise the
      // listener first gets onTimeout, and the later result is delivered as incomplete.
      if (!schedule(new TimeoutTask(), 10000L))
         return;
   }

   private void onTimeoutFired()
   {
      listener.onTimeout();
   }

   /* (non-Javadoc)
    * @see com.nokia.odnp.filter.ScanManager.ScanListener#onScanComplete()
    */
   @Override
   public void onScanComplete()
   {
      // No pending timeout task means the timeout has already fired
      boolean partial = !isPending(ScanTrigger.Timeout.ordinal());
      // Any completion that arrives while no timeout task is pending, including one that arrives
      // after the timeout ran, is delivered with incomplete set.
      if (!partial)
         cancel(ScanTrigger.Timeout.ordinal());
      ScanBatch result = scanner.getResult().copy();
      result.applyFilter(filterChain);
      listener.deliver(result, partial);
   }

   private void reportBusy()
   {
      listener.onBusy();
   }

   private void reportUnavailable()
   {
      listener.onUnavailable();
   }

   public interface Listener
   {
      void deliver(ScanBatch batch, boolean incomplete);
      void onUnavailable();
      void onBusy();
      void onTimeout();
   }

   private class ScanTask extends HandlerService.Task
   {
      ScanTask()
      {
         super(ScanTrigger.Scan.ordinal());
      }

      @Override
      public void run()
      {
         runScan();
      }
   }

   private class TimeoutTask extends HandlerService.Task
   {
      TimeoutTask()
      {
         super(ScanTrigger.Timeout.ordinal());
      }

      @Override
      public void run()
      {
         onTimeoutFired();
      }
   }
}
