/*
 * Converts GERAN receive levels to and from dBm. RX levels 0–31 step by 2 dB (0 gives -113, 31
 * gives -51). SLP levels 0–63 map to -111..-48 dBm, which dbmToRxLevel inverts, clamping to 0 and
 * 63.
 */
package com.nokia.odnp.cell;

public class GeranRxLevels {


    public static int rxLevelToDbm(int rxLevel) {
        if (rxLevel < 0 || rxLevel > 31)
            throw new IllegalArgumentException("Invalid GERAN RX level value detected: " + rxLevel);

        return (rxLevel - 2) * 2 - 109;
    }

    public static int dbmToRxLevel(int dbm) {
        if (dbm < -110) {
            return 0;
        }
        if (dbm <= -48) {
            return dbm + 111;
        }
        return 63;
    }

    public static int slpLevelToDbm(int rxSlpLevel) {
        if (rxSlpLevel < 0 || rxSlpLevel > 63)
            throw new IllegalArgumentException("Invalid GERAN SLP rx level value detected: " + rxSlpLevel);

        return rxSlpLevel - 111;
    }

}
