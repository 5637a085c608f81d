/*
 * Checks with Robolectric that the measurement database is capped at 1048576 bytes both when it is
 * first opened and when a second helper opens the existing file.
 */
package com.nokia.odnp.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.odnp.service.location.LocationServiceComponents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeasurementStoreTest {
    @Test
    public void sizeLimitHoldsWhenTheStoreIsReopened() {
        LocationServiceComponents components = new LocationServiceComponents(RuntimeEnvironment.getApplication());
        // The second round opens the file the first round left, and each helper is released before
        // the next one opens it.
        for (int open = 0; open < 2; open++) {
            MeasurementStore.DatabaseHelper helper = new MeasurementStore.DatabaseHelper(components);
            assertTrue(helper.open());
            assertEquals(1048576, helper.getWritableDatabase().getMaximumSize());
            helper.release();
        }
    }
}
