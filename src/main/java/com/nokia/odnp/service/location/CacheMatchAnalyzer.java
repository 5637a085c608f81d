/*
 * Classifies one side of a cache lookup, cell or wifi, into the action the caller should take:
 * report a cached position, report none, ask the server for a position, or refresh the cache in
 * the background. Both classifiers first reject results with too few rows and turn no match into a
 * position request. They then weigh the age of the oldest matched item against a fixed 28-day
 * window. The wifi classifier also weighs how many scanned rows went unmatched. Each decision is
 * logged through ProdLog before it is returned.
 */
package com.nokia.odnp.service.location;

import com.nokia.odnp.cache2.LookupResult.MatchType;
import com.nokia.odnp.cache2.LookupResult.SideResult;
import com.nokia.odnp.log.ProdLog;

public final class CacheMatchAnalyzer
{
   /**
    * Actions returned by the classifiers. classifyCell yields only ReportNoPosition,
    * RequestPosition, RequestCacheRefresh or ReportPosition, so the timed and refresh variants can
    * come only from the wifi path.
    */
   public enum MatchAction
   {
      RequestPosition,
      RequestPositionTimed,
      RequestPositionRefresh,
      RequestCacheRefresh,
      ReportNoPosition,
      ReportPosition
   }

   public static MatchAction analyzeCell(SideResult result)
   {
      return classifyCell(result);
   }

   /**
    * When isFiltering is true, RequestPositionTimed is ruled out, so a large share of new access
    * points leads to a refresh request or a report instead.
    */
   public static MatchAction analyzeWifi(SideResult result, boolean isFiltering)
   {
      return classifyWifi(result, isFiltering);
   }

   private static MatchAction classifyCell(SideResult cell)
   {
      final MatchAction decision;
      // A cell lookup needs at least one row; an empty result reports no position without looking
      // at the match type.
      if (cell.getRowCount() < 1)
      {
         ProdLog.svc("Cache Cell match analysis: NoPos Reason: No data");
         decision = MatchAction.ReportNoPosition;
      }
      else if (cell.getMatchType() == MatchType.NoMatch)
      {
         ProdLog.svc("Cache Cell match analysis: ReqPos Reason: No match");
         decision = MatchAction.RequestPosition;
      }
      else
      {
         // Age in milliseconds of the oldest matched item, clamped at zero so that a timestamp in
         // the future counts as fresh. Because the oldest item decides, one stale row ages the
         // whole match.
         long age = Math.max(0L, System.currentTimeMillis() - cell.getOldestTimestamp());
         // Cache items expire after 28 days
         long refreshTime = 2419200000L;
         // The comparisons below are strict, so an age of exactly 2,419,200,000 ms (28 ×
         // 86,400,000) still counts as fresh in both cell branches.
         if (cell.getMatchType() == MatchType.MatchNoPosition)
         {
            // An expired no-position entry is asked for again rather than trusted; a fresh one is
            // reported as no position.
            if (refreshTime < age)
            {
               ProdLog.svc("Cache Cell match analysis: ReqPos Reason: NoPos Cache items expiring");
               decision = MatchAction.RequestPosition;
            }
            else
            {
               ProdLog.svc("Cache Cell match analysis: NoPos Reason: NoPos from Cache");
               decision = MatchAction.ReportNoPosition;
            }
         }
         else // Match has position
         {
            if (refreshTime < age)
            {
               ProdLog.svc("Cache Cell match analysis: ReqCacheRefresh Reason: Cache items expiring");
               decision = MatchAction.RequestCacheRefresh;
            }
            else
            {
               ProdLog.svc("Cache Cell match analysis: ReportPos");
               decision = MatchAction.ReportPosition;
            }
         }
      }
      return decision;
   }

   private static MatchAction classifyWifi(SideResult wifi, boolean isFiltering)
   {
      MatchAction decision;

      // Wifi needs at least two rows, so a single access point is handled like no data.
      if (wifi.getRowCount() < 2)
      {
         ProdLog.svc("Cache WiFi match analysis: NoPos Reason: No data");
         decision = MatchAction.ReportNoPosition;
      }
      else if (wifi.getMatchType() == MatchType.NoMatch)
      {
         ProdLog.svc("Cache WiFi match analysis: ReqPos Reason: No match");
         decision = MatchAction.RequestPosition;
      }
      else
      {
         long age = Math.max(0L, System.currentTimeMillis() - wifi.getOldestTimestamp());
         // Cache items expire after 28 days
         long refreshTime = 2419200000L;

         if (wifi.getMatchType() == MatchType.MatchNoPosition)
         {
            // Some scanned rows did not match, so the cached no-position result does not cover the
            // whole scan, and the server is asked whatever the age.
            if (wifi.getMatchCount() < wifi.getRowCount())
            {
               ProdLog.svc("Cache WiFi match analysis: ReqPos Reason: NoPos with new APs");
               decision = MatchAction.RequestPosition;
            }
            else
            {
               if (refreshTime < age)
               {
                  ProdLog.svc("Cache WiFi match analysis: ReqPos Reason: NoPos Cache items expiring");
                  decision = MatchAction.RequestPosition;
               }
               else
               {
                  ProdLog.svc("Cache WiFi match analysis: NoPos Reason: NoPos from Cache");
                  decision = MatchAction.ReportNoPosition;
               }
            }
         }
         else
         {
            MatchAction action = MatchAction.ReportPosition;

            if (wifi.getMatchCount() < wifi.getRowCount())
            {
               // The unmatched count is scaled by 100 so the tests below compare against 10% and
               // 30% of rowCount without division. Example: 10 rows with 8 matched gives 200. That
               // passes 100 (10%) but not 300 (30%), so with an age under 28 days the result is
               // RequestPositionRefresh. With 6 matched it gives 400, which means
               // RequestPositionTimed unless filtering.
               int newData = 100 * (wifi.getRowCount() - wifi.getMatchCount());
               if (newData >= 10*wifi.getRowCount())
               {
                  if (!isFiltering && newData >= 30*wifi.getRowCount())
                  {
                     ProdLog.svc("Cache WiFi match analysis: ReqPosTimed");
                     action = MatchAction.RequestPositionTimed;
                  }
                  else if (refreshTime > age)
                  {
                     ProdLog.svc("Cache WiFi match analysis: ReqPosRefresh");
                     action = MatchAction.RequestPositionRefresh;
                  }
               }
            }
            decision = action;
            // Reached when every row matched, when fewer than 10% were new, or when a stale match
            // skipped the refresh request. An expired match then asks for a cache refresh;
            // otherwise the cached position is reported.
            if (action == MatchAction.ReportPosition)
            {
               if (refreshTime <= age)
               {
                  ProdLog.svc("Cache WiFi match analysis: ReqCacheRefresh Reason: Cache items expiring");
                  decision = MatchAction.RequestCacheRefresh;
               }
               else
               {
                  ProdLog.svc("Cache WiFi match analysis: ReportPos");
               }
            }
         }
      }
      return decision;
   }

}
