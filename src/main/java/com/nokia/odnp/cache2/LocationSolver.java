package com.nokia.odnp.cache2;

import android.location.Location;
import android.location.LocationManager;

import com.nokia.odnp.util.LocationHelper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Reduces a list of network fixes to a single network-provider Location. Both entry points read
 * the list, and solve also removes fixes from it.
 */
public class LocationSolver {
    /**
     * Create a location from the first element in the list. Returns null if the list is empty. Note that the returned
     * location could be invalid if the first fix is.
     */
    public static Location locationFromFirst(List<LocationRecord> fixes) {
        Location location = null;
        if (fixes.size() > 0) {
            LocationRecord fix = fixes.get(0);
            // The location is built even when the first fix has no position, so the caller still
            // gets its time.
            location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setTime(fix.getTime());
            if (fix.hasPosition()) {
                location.setLatitude(fix.latitude);
                location.setLongitude(fix.longitude);
                location.setAccuracy(fix.accuracy);
            } else {
                LocationHelper.invalidateCoordinates(location);
            }
        }
        return location;
    }

    /**
     * Reduce a set of fixes down into a location. Returns null if fewer than 2 fixes are provided. Fixes without a
     * position and outliers are removed from the list. Note that the returned location must be checked for validity.
     */
    public static Location solve(List<LocationRecord> fixes) {
        Location location;
        if (fixes.size() < 2) {
            location = null;
        } else {
            // Must run before estimateFromFixes. It takes the earliest time over every fix, then
            // drops fixes without a position and raises accuracies below 1 m to 1 m before they
            // are used as divisors.
            long earliestTime = earliestTime(fixes);
            location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setTime(earliestTime);
            // The list may have dropped below two fixes once position-less fixes were removed.
            if (fixes.size() < 2) {
                LocationHelper.invalidateCoordinates(location);
            } else {
                int initialFixCount = fixes.size();
                Estimate estimate = estimateFromFixes(fixes);
                int finalFixCount = fixes.size();
                // Keep the result only if at least two fixes survive and the survivors are not
                // outnumbered by removed outliers. Example: of 5 fixes, 3 left passes (3 >= 2),
                // but 2 left fails (2 < 3).
                if (finalFixCount >= 2 && finalFixCount >= initialFixCount - finalFixCount) {
                    weightedLocation(location, fixes, estimate);
                } else {
                    LocationHelper.invalidateCoordinates(location);
                }
            }
        }
        return location;
    }

    /**
     * Mutates the list. Fixes without a position still count toward the earliest time. Returns
     * Long.MAX_VALUE for an empty list.
     */
    private static long earliestTime(List<LocationRecord> fixes) {
        long earliest = Long.MAX_VALUE;
        for (Iterator<LocationRecord> iterator = fixes.iterator(); iterator.hasNext(); ) {
            LocationRecord fix = iterator.next();
            if (fix.getTime() < earliest) {
                earliest = fix.getTime();
            }
            if (!fix.hasPosition()) {
                iterator.remove();
            } else {
                // a fix can not be more accurate than 1meter
                fix.accuracy = Math.max(fix.accuracy, 1f);
            }
        }
        return earliest;
    }

    private static class Estimate {
        /** Computed overall accuracy of the set of fixes */
        public float accuracy;
        /** Computed overall weight of the set of fixes */
        public double weight;
    }

    /**
     * Create a location centered on the median latitude and longitude of the sorted values.
     */
    private static Location medianLocation(double[] sortedLatitudes, double[] sortedUnwrappedLongitudes) {
        // Needs at least one value. For an even count, the second middle longitude goes through
        // unwrapLongitude against the first before averaging, and the mean is normalized again.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        int n = sortedLatitudes.length;
        if (n % 2 == 0) {
            int i = n / 2;
            location.setLatitude((sortedLatitudes[i - 1] + sortedLatitudes[i]) / 2.0);
            double longitude = sortedUnwrappedLongitudes[i - 1];
            double otherLongitude = sortedUnwrappedLongitudes[i];
            otherLongitude = LocationRecord.unwrapLongitude(longitude, otherLongitude);
            location.setLongitude(LocationRecord.normalizeLongitude((longitude + otherLongitude) / 2.0));
        } else {
            // Exact center
            int i = n / 2;
            location.setLatitude(sortedLatitudes[i]);
            location.setLongitude(sortedUnwrappedLongitudes[i]);
        }
        return location;
    }

    /**
     * The spread is the larger of the north-south extent along the median's meridian and the
     * east-west extent along its parallel. Both arrays must be sorted.
     */
    private static float maxDistanceError(Location location, double[] sortedLatitudes, double[] sortedUnwrappedLongitudes) {
        float[] result = new float[1];
        Location.distanceBetween(
                sortedLatitudes[0],
                location.getLongitude(),
                sortedLatitudes[sortedLatitudes.length - 1],
                location.getLongitude(),
                result);
        float meridianError = result[0];
        Location.distanceBetween(
                location.getLatitude(),
                sortedUnwrappedLongitudes[0],
                location.getLatitude(),
                sortedUnwrappedLongitudes[sortedUnwrappedLongitudes.length - 1],
                result);
        float parallelError = result[0];
        return Math.max(meridianError, parallelError);
    }

    /**
     * Look for outlier fixes. A median location is computed. When the fixes are widely spread, fixes that are more than
     * 100m from this location are removed from the list. Furthermore, an accuracy is estimated, and the weight of
     * remaining positions is determined.
     */
    private static Estimate estimateFromFixes(List<LocationRecord> fixes) {
        int fixCount = fixes.size();

        double[] sortedLatitudes = new double[fixCount];
        double[] sortedUnwrappedLongitudes = new double[fixCount];
        // Store west/east distances rather than actual longitudes to remove 180/-180 discontinuity
        for (int i = 0; i < fixCount; i++) {
            LocationRecord fix = fixes.get(i);
            sortedLatitudes[i] = fix.latitude;
            sortedUnwrappedLongitudes[i] = fixes.get(0).longitudeDistance(fix.longitude);
        }
        Arrays.sort(sortedLatitudes);
        Arrays.sort(sortedUnwrappedLongitudes);
        // Convert unwrapped longitudes (to remove the discontinuity) back into the range -180..180
        for (int i = 0; i < sortedUnwrappedLongitudes.length; i++) {
            sortedUnwrappedLongitudes[i] = LocationRecord.normalizeLongitude(sortedUnwrappedLongitudes[i]);
        }

        // Create a location centered on the median values of latitude and longitude
        Location medianLocation = medianLocation(sortedLatitudes, sortedUnwrappedLongitudes);

        // If the fixes are spread over more than 200m, drop the fixes more than 100m from the median location and use
        // the maximum remaining distance as the overall accuracy. Otherwise, use half of the spread.
        float fixSpread = maxDistanceError(medianLocation, sortedLatitudes, sortedUnwrappedLongitudes);
        final float MAX_COARSE_ACCURACY_METERS = 200.0f;
        final float MAX_ACCURACY_ERROR_METERS = 100.0f;
        // Example: a 150 m spread keeps every fix and gives 75 m accuracy. A 500 m spread drops
        // fixes beyond 100 m and uses the farthest kept distance, which is at most 100 m.
        boolean filtering = fixSpread > MAX_COARSE_ACCURACY_METERS;
        float maximumDistance = 0;
        float[] result = new float[1];
        double medianLatitude = medianLocation.getLatitude();
        double medianLongitude = medianLocation.getLongitude();
        double totalWeight = 0;
        for (Iterator<LocationRecord> iterator = fixes.iterator(); iterator.hasNext(); ) {
            LocationRecord fix = iterator.next();
            if (filtering) {
                Location.distanceBetween(medianLatitude, medianLongitude, fix.latitude, fix.longitude, result);
                if (result[0] > MAX_ACCURACY_ERROR_METERS) {
                    // Removal goes through the iterator and shrinks the caller's list. solve
                    // compares sizes to judge how many outliers were dropped.
                    iterator.remove();
                    continue;
                } else if (result[0] > maximumDistance) {
                    maximumDistance = result[0];
                }
            }
            // Only kept fixes add to the weight. Accuracies below 1 m were raised to 1 m, so each
            // term is at most 1.
            totalWeight += 1.0 / fix.accuracy;
        }
        Estimate estimate = new Estimate();
        estimate.weight = totalWeight;
        if (!filtering) {
            estimate.accuracy = fixSpread / 2.0f;
        } else {
            estimate.accuracy = maximumDistance;
        }
        return estimate;
    }

    /**
     * Weighted location computation. Each fix is weighted by the inverse of the accuracy reported for that fix. The
     * resulting accuracy is the larger of the average fix accuracy and the estimated accuracy.
     *
     * @param estimate contains the pre-computed accuracy estimate
     */
    private static void weightedLocation(Location location, List<LocationRecord> fixes, Estimate estimate) {
        // Each fix weighs (1/accuracy)/totalWeight, so the weights sum to 1. Example: accuracies
        // 10 and 20 give a total of 0.15 and weights of 0.667 and 0.333. Latitude accumulates onto
        // the location's starting latitude of 0 and is clamped after each step.
        double sum = 0;
        double averageAccuracy = 0;
        LocationRecord first = null;
        for (LocationRecord fix : fixes) {
            if (first == null) {
                first = fix;
            }
            averageAccuracy += fix.accuracy;
            double accuracyWeight = 1.0 / (fix.accuracy * estimate.weight);
            location.setLatitude(LocationRecord.clampLatitude(location.getLatitude() + accuracyWeight * fix.latitude));
            sum += accuracyWeight * first.longitudeDistance(fix.longitude);
        }
        location.setLongitude(LocationRecord.normalizeLongitude(sum));
        // Example: fix accuracies 10 and 20 average 15. With an estimate of 40, the result is 40.
        location.setAccuracy(Math.max((float) (averageAccuracy / fixes.size()), estimate.accuracy));
    }
}
