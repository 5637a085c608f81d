/*
 * Derives a 64-bit cache key for a cell. It formats the radio type ordinal, cell id, MCC, MNC and
 * the location area code into a colon-separated string, hashes that with the supplied codec, and
 * XOR-folds the first two hash words. A null cell or a null hash yields 0.
 */
package com.nokia.odnp.cache2;

import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.GeranCellIdentity;
import com.nokia.odnp.util.LteCellIdentity;
import com.nokia.odnp.util.SecureCodec;
import com.nokia.odnp.util.UtranCellIdentity;

import java.nio.LongBuffer;
import java.util.Locale;

public final class CellIdGenerator {

    public static long computeId(SecureCodec codec, CellIdentity cell) {
        long id = 0;
        if (cell != null) {
            CellType cellType = CellType.UNKNOWN;
            int lacValue = 0;
            if (cell instanceof GeranCellIdentity) {
                cellType = CellType.GERAN;
                lacValue = ((GeranCellIdentity)cell).getLocationAreaCode();
            } else if (cell instanceof UtranCellIdentity) {
                cellType = CellType.UTRAN;
            } else if (cell instanceof LteCellIdentity) {
                cellType = CellType.EUTRAN;
            }
            // For example, a GERAN cell with cid 5, mcc 1, mnc 2 and lac 7 gives "1:5:1:2:7".
            // UTRAN and LTE cells always put 0 in the last field.
            String text = String.format(Locale.US, "%d:%d:%d:%d:%d", cellType.ordinal(), cell.getCid(), cell.getMcc(), cell.getMnc(), lacValue);
            LongBuffer hash = codec.computeHash(text);
            // fold the first two hash words into one key
            id = hash != null ? hash.get() ^ hash.get() : 0L;
        }

        return id;
    }

    /**
     * The ordinal is part of the hashed text, so reordering these constants changes every
     * generated key.
     */
    private static enum CellType {
        UNKNOWN,
        GERAN,
        UTRAN,
        EUTRAN;

        private CellType() {}
    }    
}
