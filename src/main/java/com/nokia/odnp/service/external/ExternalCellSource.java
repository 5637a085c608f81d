package com.nokia.odnp.service.external;

import com.nokia.odnp.cell.CellSource;

/**
 * Marks a cell source fed from outside the service. CellTracker.refresh replaces such a source
 * with one of its own.
 */
public interface ExternalCellSource extends CellSource {
}
