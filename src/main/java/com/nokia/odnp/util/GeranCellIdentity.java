/*
 * Models a GSM-style cell with a range-checked location area code and cell id plus an optional
 * receive level, all rendered by toString. An invalid LAC or CID throws, while an out-of-range
 * level is dropped.
 */
package com.nokia.odnp.util;

import java.util.Locale;

public class GeranCellIdentity extends CellIdentity {

    private int locationAreaCode;

    private Integer rxLevel;

    public GeranCellIdentity(String mccMnc, int lac, int ci) {
        super(mccMnc);
        setLocationAreaCode(lac);
        setCid(ci);
    }

    public GeranCellIdentity(int mcc, int mnc, int lac, int ci) {
        super(mcc, mnc);
        setLocationAreaCode(lac);
        setCid(ci);
    }

    public void setLocationAreaCode(int lac) {

        // Accepts 1..65534 (0x0001..0xfffe); 0 and 65535 are rejected with
        // IllegalArgumentException.
        if (lac < 0x0001 || lac > 0xfffe) {
            throw new IllegalArgumentException("Invalid LAC value " + lac);
        }
        this.locationAreaCode = lac;
    }

    public int getLocationAreaCode() {
        return this.locationAreaCode;
    }

    public void setRxLevel(Integer rxLevel) {
        // Null or out-of-range input clears the level rather than keeping the previous one.
        if (this.isValidRxLevel(rxLevel)) {
            this.rxLevel = rxLevel;
        } else {
            this.rxLevel = null;
        }
    }

    public int getRxLevel() {
        return intOrMinusOne(this.rxLevel);
    }

    @Override
    public String toString() {

        StringBuilder result = new StringBuilder(String.format(
                Locale.US,
                "[GERAN] mcc: %d mnc: %d lac: %d cid: %d",
                this.getMcc(),
                this.getMnc(),
                this.getLocationAreaCode(),
                this.getCid()));

        // -1 marks an absent level, so the suffix appears only when one is stored, e.g. "... cid:
        // 42 rxLev: -70".
        if (this.getRxLevel() != -1) {
            result.append(" rxLev: " + this.getRxLevel());
        }

        return result.toString();
    }

    @Override
    protected void validateCid(int cid) {
        // GERAN cell ids use the same 1..65534 range as the LAC.
        if (cid < 0x0001 || cid > 0xfffe) {
            throw new IllegalArgumentException("Invalid GERAN CID value " + cid);
        }
    }

    /**
     * Bounds are inclusive: -113 and -48 pass, while -114 or -47 fail.
     */
    private boolean isValidRxLevel(Integer rxLev) {
        // Accepted range: -113 ... -48 dBm
        return rxLev != null && -48 >= rxLev && -113 <= rxLev;
    }
}
