/*
 * Tests the decision tables that CacheMatchAnalyzer applies to one side of a cache lookup, Wi-Fi
 * or cell. Each case builds a SideResult from a row count, a match count, a match type and the age
 * of its oldest entry, and expects one MatchAction. Ages are counted back from the service's
 * Clock, so the analyzer sees exactly the intended age.
 */
package com.nokia.odnp.service.location;

import static com.nokia.odnp.service.location.CacheMatchAnalyzer.MatchAction.ReportNoPosition;
import static com.nokia.odnp.service.location.CacheMatchAnalyzer.MatchAction.ReportPosition;
import static com.nokia.odnp.service.location.CacheMatchAnalyzer.MatchAction.RequestCacheRefresh;
import static com.nokia.odnp.service.location.CacheMatchAnalyzer.MatchAction.RequestPosition;
import static com.nokia.odnp.service.location.CacheMatchAnalyzer.MatchAction.RequestPositionRefresh;
import static com.nokia.odnp.service.location.CacheMatchAnalyzer.MatchAction.RequestPositionTimed;
import static org.junit.Assert.assertEquals;

import com.nokia.odnp.cache2.LookupResult.MatchType;
import com.nokia.odnp.cache2.LookupResult.SideResult;
import com.nokia.odnp.util.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheMatchAnalyzerTest {
    private static final long DAY = 86400000L;

    private static SideResult side(int rows, int matches, MatchType type, long ageMillis) {
        SideResult result = new SideResult();
        result.setRowCount(rows);
        result.setMatchCount(matches);
        result.setMatchType(type);
        // The service's own clock, as the analyzer reads it.
        result.setOldestTimestamp(new Clock().currentTimeMillis() - ageMillis);
        return result;
    }

    @Test
    public void wifiNeedsTwoAccessPointsAndAsksTheServerForUnknownOnes() {
        // One access point is too few even when it has a cached position: the result is no
        // position rather than a server request.
        assertEquals(ReportNoPosition, CacheMatchAnalyzer.analyzeWifi(side(1, 1, MatchType.MatchPosition, 0), false));
        assertEquals(RequestPosition, CacheMatchAnalyzer.analyzeWifi(side(3, 0, MatchType.NoMatch, 0), false));
        // With only two of three access points known, each without a position, the server is still
        // asked.
        assertEquals(RequestPosition, CacheMatchAnalyzer.analyzeWifi(side(3, 2, MatchType.MatchNoPosition, 0), false));
        // Three access points, all known to have no position and a day old, are not asked about
        // again.
        assertEquals(ReportNoPosition, CacheMatchAnalyzer.analyzeWifi(side(3, 3, MatchType.MatchNoPosition, DAY), false));
    }

    @Test
    public void wifiPositionIsRefreshedByShareOfNewAccessPointsAndAge() {
        // 19 of 20 access points known and a day old: the cache answers. With 8 of 10 the position
        // is refreshed, and with 6 of 10 a timed request is made.
        assertEquals(ReportPosition, CacheMatchAnalyzer.analyzeWifi(side(20, 19, MatchType.MatchPosition, DAY), false));
        assertEquals(RequestPositionRefresh, CacheMatchAnalyzer.analyzeWifi(side(10, 8, MatchType.MatchPosition, DAY), false));
        assertEquals(RequestPositionTimed, CacheMatchAnalyzer.analyzeWifi(side(10, 6, MatchType.MatchPosition, DAY), false));
        // The same 6 of 10 match gives a refresh instead of a timed request when the second
        // argument is true.
        assertEquals(RequestPositionRefresh, CacheMatchAnalyzer.analyzeWifi(side(10, 6, MatchType.MatchPosition, DAY), true));
        // At 28 days old, even a full match of three access points asks for a cache refresh.
        assertEquals(RequestCacheRefresh, CacheMatchAnalyzer.analyzeWifi(side(3, 3, MatchType.MatchPosition, 28 * DAY), false));
    }

    @Test
    public void cellExpiresOnlyAfter28Days() {
        // No rows gives no position, and one unknown cell is sent to the server.
        assertEquals(ReportNoPosition, CacheMatchAnalyzer.analyzeCell(side(0, 0, MatchType.NoMatch, 0)));
        assertEquals(RequestPosition, CacheMatchAnalyzer.analyzeCell(side(1, 0, MatchType.NoMatch, 0)));
        // For a cell with a cached position, the age limit lies between 27 and 29 days.
        assertEquals(ReportPosition, CacheMatchAnalyzer.analyzeCell(side(1, 1, MatchType.MatchPosition, 27 * DAY)));
        assertEquals(RequestCacheRefresh, CacheMatchAnalyzer.analyzeCell(side(1, 1, MatchType.MatchPosition, 29 * DAY)));
        // A cell cached without a position and 29 days old is sent to the server again.
        assertEquals(RequestPosition, CacheMatchAnalyzer.analyzeCell(side(1, 1, MatchType.MatchNoPosition, 29 * DAY)));
    }
}
