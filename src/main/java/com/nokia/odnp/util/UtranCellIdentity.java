/*
 * Models a UMTS-style cell whose cell id is mandatory and range-checked, while the location area
 * code is optional; toString prints both.
 */
package com.nokia.odnp.util;

import java.util.Locale;

public class UtranCellIdentity extends CellIdentity {

    private Integer locationAreaCode;

    public UtranCellIdentity(String mccMnc, int ci) {
        super(mccMnc);
        this.setCid(ci);
    }

    public UtranCellIdentity(int mcc, int mnc, int ci) {
        super(mcc, mnc);
        this.setCid(ci);
    }

    public void setLocationAreaCode(Integer lac) {

        // Null clears the LAC; a non-null value must be within 1..65534.
        if (lac != null && (lac < 0x0001 || lac > 0xfffe)) {
            throw new IllegalArgumentException("Invalid LAC value " + lac);
        }
        this.locationAreaCode = lac;
    }

    public Integer getLocationAreaCode() {
        return this.locationAreaCode;
    }

    @Override
    public String toString() {

        StringBuilder result = new StringBuilder(String.format(
                Locale.US,
                "[UTRAN] mcc: %d mnc: %d cid: %d",
                this.getMcc(),
                this.getMnc(),
                this.getCid()));

        // The LAC suffix appears only when set, e.g. "[UTRAN] mcc: 1 mnc: 2 cid: 1234 lac:56",
        // with no space after the colon.
        if (this.getLocationAreaCode() != null) {
            result.append(" lac:");
            result.append(this.getLocationAreaCode());
        }

        return result.toString();
    }

    @Override
    protected void validateCid(int cid) {
        // The allowed range is 1..268435454 (0x0ffffffe), which is the largest 28-bit value minus
        // one.
        if (cid < 0x0001 || cid > 0x0fffffff - 1) {
            throw new IllegalArgumentException("Invalid UTRAN CID value " + cid);
        }
    }
}
