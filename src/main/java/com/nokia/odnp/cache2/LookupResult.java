/*
 * Holds the outcome of a cache lookup: one SideResult for Wi-Fi and one for cells, each starting
 * as NoMatch.
 */
package com.nokia.odnp.cache2;

import android.location.Location;

import com.nokia.odnp.util.LocationHelper;

public class LookupResult {
	public SideResult wifi;
	public SideResult cell;

	public LookupResult() {
		wifi = new SideResult();
		cell = new SideResult();
	}

    @Override
    public String toString() {
        return "Wi-Fi: " + wifi + " Cell: " + cell;
    }

	public enum MatchType {
		/**
		 * Matched a record and we obtained a valid location
		 */
		MatchPosition,
		/**
		 * Matched a record but there's no position stored for it
		 */
		MatchNoPosition,
		/**
		 * Found no local records to match this side
		 */
		NoMatch,
	}

	/**
	 * Per-side state: match type, position, count of matching rows and the oldest timestamp in
	 * milliseconds. fillStats sets the count and the timestamp, and updateFrom sets the type and
	 * the location.
	 */
	public static class SideResult {
		private MatchType matchType;
		private Location location;
		private int matchCount;
		private int rowCount;
		private long oldestTimestamp;

		public SideResult() { matchType = MatchType.NoMatch; }

		public void setLocation(Location value) {
			location = value;
		}

		public Location getLocation() {
			return location;
		}

		public MatchType getMatchType() {
			return matchType;
		}

		public void setMatchType(MatchType value) {
			matchType = value;
		}

		public void setMatchCount(int matchCount) {
			this.matchCount = matchCount;
		}
		public int getMatchCount() {
			return matchCount;
		}

		public void setRowCount(int rowCount) {
			this.rowCount = rowCount;
		}
		public int getRowCount() {
			return rowCount;
		}

		public void setOldestTimestamp(long oldestTimestamp) {
			this.oldestTimestamp = oldestTimestamp;
		}
		public long getOldestTimestamp() {
			return oldestTimestamp;
		}

		/**
		 * A null fix changes nothing. Otherwise the fix time replaces oldestTimestamp. A fix whose
		 * coordinates LocationHelper rejects marks the side MatchNoPosition and keeps any earlier
		 * location, and a valid fix is stored and marked MatchPosition.
		 */
		public void updateFrom(Location locFix) {
			if (locFix != null) {
				setOldestTimestamp(locFix.getTime());
				if (LocationHelper.hasInvalidCoordinates(locFix)) {
					setMatchType(LookupResult.MatchType.MatchNoPosition);
				} else {
					setLocation(locFix);
					setMatchType(LookupResult.MatchType.MatchPosition);
				}
			}
		}
        @Override
        public String toString() {
            // Prints only the match type and location; this format call uses the default locale.
            return String.format("Result: %s, Location: %s",matchType,location);
        }
	}
}
