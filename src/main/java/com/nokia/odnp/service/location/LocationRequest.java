/*
 * Base for listeners of the request scheduler. Each instance captures the host's components,
 * main-thread runner and worker thread at construction, along with its scan batch. It also holds a
 * completed flag and a cached cell result to fall back on, which setData fills. Work posted
 * through a RequestTask runs first and then clears the flag and the fallback data.
 */
package com.nokia.odnp.service.location;

import com.nokia.odnp.cache.RequestScheduler;
import com.nokia.odnp.cache2.LookupResult.SideResult;
import com.nokia.odnp.service.task.WorkerThread;
import com.nokia.odnp.service.location.state.LocationState;
import com.nokia.odnp.util.MainThreadRunner;
import com.nokia.odnp.util.ScanBatch;
import com.nokia.odnp.xml.positioning.PositionResult.PositionType;

public abstract class LocationRequest implements RequestScheduler.ResultListener
{
   protected final MainThreadRunner dispatcher;
   protected final LocationServiceHost host;
   protected final LocationServiceComponents components;
   protected final WorkerThread workerThread;
   /**
    * The cached cell result and its technology, used as the fallback when the server gives no
    * position. setData fills them, and reset clears them after every task.
    */
   public SideResult measurements;
   protected PositionType technology;
   private final ScanBatch batch;
   /**
    * Set only through markCompleted and cleared again after each RequestTask run.
    */
   private boolean completed;

   protected LocationRequest(LocationServiceHost host, ScanBatch batch)
   {
      this.host = host;
      this.batch = batch;
      this.components = host.getComponents();
      this.dispatcher = host.getMainThread();
      this.workerThread = host.getWorkerThread();
   }

   public boolean isCompleted()
   {
      return completed;
   }

   public void markCompleted()
   {
      this.completed = true;
   }

   public ScanBatch getBatch()
   {
      return batch;
   }

   public void setData(SideResult measurements, PositionType technology)
   {
      this.measurements = measurements;
      this.technology = technology;
   }

   protected LocationState getState()
   {
      return host.getState();
   }

   protected LocationState transitionTo(LocationState state)
   {
      return host.transitionTo(state);
   }

   private void reset()
   {
      this.completed = false;
      this.measurements = null;
      this.technology = null;
   }

   // Runs the task's work, then clears the request's state
   abstract class RequestTask implements Runnable
   {
      abstract void execute();

      @Override
      public void run()
      {
         execute();
         // reset runs after execute, so execute still sees the fallback data while any later
         // callback finds it cleared.
         reset();
      }
   }
}
