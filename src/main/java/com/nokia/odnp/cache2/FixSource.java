/*
 * Declares a source whose listener receives lists of LocationRecord fixes with a PositionResult,
 * and batch-end calls.
 */
package com.nokia.odnp.cache2;

import com.nokia.odnp.xml.positioning.PositionResult;

import java.util.List;

public interface FixSource {
    Listener getListener();
    
    public interface Listener {
        void onFixes(List<LocationRecord> fixes, PositionResult sourceResult);
        void onBatchEnd();
    }
}
