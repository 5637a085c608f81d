/*
 * Location engine backed by a location cache through one RequestManager; the lifecycle methods
 * forward straight to that manager. createSource returns a resolve state that turns a cache
 * LookupResult into the next state. It classifies the wifi side and then the cell side with
 * CacheMatchAnalyzer, and builds at most one shared cache request carrying the wifi mark, the cell
 * mark or both. Wifi decides first. The state either attaches a server request listener and waits,
 * or reports the cached wifi or cell position with a background request at a chosen priority, or
 * fails. The cell action decides only when wifi has no position or its server request could not be
 * attached.
 */
package com.nokia.odnp.service.location;

import com.nokia.odnp.cache.RequestManager;
import com.nokia.odnp.cache.RequestManager.Priority;
import com.nokia.odnp.cache.RequestManager.Request;
import com.nokia.odnp.cache2.LocationCache;
import com.nokia.odnp.cache2.LookupResult;
import com.nokia.odnp.cache2.LookupResult.SideResult;
import com.nokia.odnp.log.ProdLog;
import com.nokia.odnp.service.location.CacheMatchAnalyzer.MatchAction;
import com.nokia.odnp.service.location.state.LocationState;
import com.nokia.odnp.service.location.state.ResolveState;
import com.nokia.odnp.util.ScanBatch;
import com.nokia.odnp.xml.positioning.PositionResult.PositionType;

public class CachePositionProvider implements LocationEngine
{
   /**
    * The single manager through which every lifecycle call and every request from the sources
    * created here passes, so states from separate createSource calls share it.
    */
   private final RequestManager cacheManager;
   private final ScanBatch cacheEntry;

   CachePositionProvider(LocationServiceComponents settings, LocationCache cache)
   {
      this.cacheManager = new RequestManager(settings, cache);
      this.cacheEntry = null;
   }

   @Override
   public void start()
   {
      cacheManager.flush();
   }

   @Override
   public boolean isRunning()
   {
      return cacheManager.isActive();
   }

   @Override
   public void stop()
   {
      cacheManager.close();
   }

   @Override
   public void scheduleNext(long interval)
   {
      cacheManager.onTimeout(interval);
   }

   /**
    * Submits a low-priority request for the batch that is already marked for wifi. The result is
    * whatever submit returns.
    */
   @Override
   public boolean submitWifiRequest(ScanBatch batch)
   {
      Request request = this.cacheManager.newRequest(batch);
      request.setPriority(Priority.Low);
      request.markWifiRequested();
      return request.submit();
   }

   /* (non-Javadoc)
    * @see com.nokia.odnp.service.location.LocationEngine#createSource(com.nokia.odnp.service.location.LocationServiceHost, com.nokia.odnp.util.ScanBatch)
    */
   @Override
   public LocationState createSource(final LocationServiceHost serviceHost, final ScanBatch scanBatch)
   {
      // The anonymous state overrides only onLookupResult, which picks the next state for each
      // cache lookup.
      return new ResolveState(serviceHost, scanBatch)
      {
         // The state's own batch; the provider's field of the same name is never set.
         private final ScanBatch cacheEntry = batch;

         /* (non-Javadoc)
          * @see com.nokia.odnp.service.location.state.ResolveState#onLookupResult(com.nokia.odnp.cache2.LookupResult)
          */
         @Override
         public LocationState onLookupResult(LookupResult r)
         {
            // nextState stays this whenever a server request listener is attached, so the state
            // waits for that request's callbacks.
            LocationState nextState = this;

            // Without a scan batch nothing can be requested, so the lookup fails at once.
            if (cacheEntry == null)
            {
               ProdLog.pos("No measurements");
               nextState = fail("cache.noPosition");
            }
            else
            {
               SideResult cellMeasurements = null;
               PositionType cellTechnology = cellType(cacheEntry.getCellIdentities());
               Request cacheRequest = null;

               // Wifi handling first
               MatchAction wifiAction = CacheMatchAnalyzer.analyzeWifi(r.wifi, host.hasPendingCount());
               // Any request action from wifi creates the shared request, marked for wifi. The
               // fall-through into default is empty.
               switch (wifiAction)
               {
               case RequestPosition:
               case RequestPositionTimed:
               case RequestPositionRefresh:
               case RequestCacheRefresh:
                  cacheRequest = cacheManager.newRequest(cacheEntry);
                  cacheRequest.markWifiRequested();
               default:
               }

               // A cell request reuses the wifi request when one exists, so a single cache request
               // may carry both marks. Its priority is then set by whichever branch below submits
               // it.
               MatchAction cellAction = CacheMatchAnalyzer.analyzeCell(r.cell);
               switch (cellAction)
               {
               case RequestPosition:
               case RequestPositionTimed:
               case RequestPositionRefresh:
               case RequestCacheRefresh:
                  //Don't re-create a request if this is the wifi request
                  if (cacheRequest == null)
                  {
                     cacheRequest = cacheManager.newRequest(cacheEntry);
                  }
                  cacheRequest.markCellRequested();
               default:
               }

               // Wifi processing, cell is updated as necessary
               switch (wifiAction)
               {
               // Wifi has no match at all, so the server is asked at high priority through a
               // ServerLocationRequest.
               case RequestPosition:
                  //Keep the cell result to fall back on if the server finds no position
                  switch (cellAction)
                  {
                  // These cell actions still carry a cached cell position. ReportNoPosition and
                  // RequestPosition leave cellMeasurements null, so a server failure then goes
                  // through onCellsReady instead of onCellResult.
                  case RequestPositionTimed:
                  case RequestPositionRefresh:
                  case RequestCacheRefresh:
                  case ReportPosition:
                     cellMeasurements = r.cell;
                  default:
                  }
                  cacheRequest.setPriority(Priority.High);
                  LocationRequest request = new ServerLocationRequest(host, cacheEntry);
                  // The request's synchronized callbacks take this same monitor. A result
                  // delivered on another thread therefore waits until setData and setRequest have
                  // run, so the fallback data is in place before any callback reads it.
                  synchronized (request)
                  {
                     if (cacheRequest.submit(request))
                     {
                        request.setData(cellMeasurements, cellTechnology);
                        setRequest(request);
                        // Returning here skips the cell switch; any cell mark set above stays on
                        // the submitted request.
                        return nextState;
                     }
                  }
                  // Not attached: continue with the cell result
                  break;
               // Many new access points and no filtering: wait for the server under a
               // TimedLocationRequest that carries this state and the cached wifi result.
               case RequestPositionTimed:
                  cacheRequest.setPriority(Priority.High);
                  TimedLocationRequest outstanding = new TimedLocationRequest(host, cacheEntry, this, r.wifi, PositionType.Wifi);
                  synchronized (outstanding)
                  {
                     if (cacheRequest.submit(outstanding))
                     {
                        setRequest(outstanding);
                        outstanding.startTimeout();
                        return nextState;
                     }
                  }
                  // If the listener could not be attached, the request is still submitted without
                  // one and the cached wifi position is reported at once.
                  cacheRequest.submit();
                  return buildSuccess(r.wifi, PositionType.Wifi);
               // A fresh match with a notable share of new access points reports the cached wifi
               // position now and refreshes at medium priority.
               case RequestPositionRefresh:
                  cacheRequest.setPriority(Priority.Medium);
                  cacheRequest.submit();
                  return buildSuccess(r.wifi, PositionType.Wifi);
               case RequestCacheRefresh:
                  cacheRequest.setPriority(Priority.High);
                  cacheRequest.submit();
                  return buildSuccess(r.wifi, PositionType.Wifi);
               // The wifi position is reported as it stands. Any cell request is submitted
               // alongside it, at high priority except for RequestPositionRefresh, which goes at
               // medium.
               case ReportPosition:
                  switch (cellAction)
                  {
                  case RequestPosition:
                  case RequestPositionTimed:
                  case RequestCacheRefresh:
                     cacheRequest.setPriority(Priority.High);
                     cacheRequest.submit();
                     break;
                  case RequestPositionRefresh:
                     cacheRequest.setPriority(Priority.Medium);
                     cacheRequest.submit();
                  default:
                  }
                  return buildSuccess(r.wifi, PositionType.Wifi);
               default:
                  break;
               }

               // Reached when wifi reported no position or its server request could not be
               // attached; the cell action now decides.
               switch (cellAction)
               {
               // The same attach pattern as the wifi branch, using cellMeasurements as the wifi
               // switch left it, which is null on this path.
               case RequestPosition:
                  cacheRequest.setPriority(Priority.High);
                  LocationRequest request = new ServerLocationRequest(host, cacheEntry);
                  synchronized (request)
                  {
                     if (cacheRequest.submit(request))
                     {
                        request.setData(cellMeasurements, cellTechnology);
                        setRequest(request);
                        return nextState;
                     }
                  }
                  break;
               case RequestPositionTimed:
                  cacheRequest.setPriority(Priority.High);
                  TimedLocationRequest outstanding = new TimedLocationRequest(host, cacheEntry, this, r.cell, cellTechnology);
                  synchronized (outstanding)
                  {
                     if (cacheRequest.submit(outstanding))
                     {
                        setRequest(outstanding);
                        outstanding.startTimeout();
                        return nextState;
                     }
                  }
                  cacheRequest.submit();
                  return buildSuccess(r.cell, cellTechnology);
               // The refresh and report cases below all return the cached cell position typed with
               // cellTechnology, after submitting any background request.
               case RequestPositionRefresh:
                  cacheRequest.setPriority(Priority.Medium);
                  cacheRequest.submit();
                  return buildSuccess(r.cell, cellTechnology);
               case RequestCacheRefresh:
                  cacheRequest.setPriority(Priority.High);
                  cacheRequest.submit();
                  return buildSuccess(r.cell, cellTechnology);
               case ReportPosition:
                  return buildSuccess(r.cell, cellTechnology);
               default:
                  break;
               }
               // Reached when neither side has a position, or when a cell server request could not
               // be attached.
               ProdLog.pos("Cache no position");
               nextState = fail("cache.noPosition");
            }
            return nextState;
         }
      };
   }
}
