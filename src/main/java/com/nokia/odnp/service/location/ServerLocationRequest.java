/*
 * Server request listener whose three callbacks each post a RequestTask to the main thread, where
 * the host's current state handles the outcome and the host moves to the returned state. A
 * position goes to onPosition. An error or a not-found result falls back to the cached cell result
 * stored by setData, or to onCellsReady when none was stored.
 */
package com.nokia.odnp.service.location;

import com.nokia.odnp.log.ProdLog;
import com.nokia.odnp.service.location.state.LocationState;
import com.nokia.odnp.util.ScanBatch;
import com.nokia.odnp.xml.positioning.PositionResult;

import java.util.List;

class ServerLocationRequest extends LocationRequest
{
   public ServerLocationRequest(LocationServiceHost host, ScanBatch batch)
   {
      super(host, batch);
   }

   /* (non-Javadoc)
    * @see com.nokia.odnp.cache.RequestScheduler.ResultListener#onPositionFound(java.util.List, com.nokia.odnp.xml.positioning.PositionResult)
    */
   @Override
   public synchronized void onPositionFound(final List requests, final PositionResult result)
   {
      dispatcher.post(
            new RequestTask()
            {
               @Override
               void execute()
               {
                  LocationState state = getState().onPosition(requests, result);
                  transitionTo(state);
               }
            }
      );
   }

   /* (non-Javadoc)
    * @see com.nokia.odnp.cache.RequestScheduler.ResultListener#onError(java.util.List)
    */
   @Override
   public synchronized void onError(final List requests)
   {
      dispatcher.post(new RequestTask()
      {
         @Override
         void execute()
         {
            // measurements is null when no cached cell position was kept at submit time, and then
            // the state is told only which requests are done.
            if (measurements == null)
            {
               LocationState state = getState().onCellsReady(requests);
               transitionTo(state);
            }
            else
            {
               LocationState state = getState().onCellResult(measurements, technology);
               transitionTo(state);
            }
         }
      });
   }

   /* (non-Javadoc)
    * @see com.nokia.odnp.cache.RequestScheduler.ResultListener#onNotFound(java.util.List)
    */
   @Override
   public synchronized void onNotFound(final List requests)
   {
      ProdLog.pos("Server no position");
      // Not found is handled exactly like an error, so the same cell fallback applies to both.
      onError(requests);
   }
}
