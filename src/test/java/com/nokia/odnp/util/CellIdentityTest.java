/*
 * Tests the cell identity value classes. Constructors and setters refuse values outside their
 * ranges, and MCC and MNC are split from the operator string. CellIdentitySerializer must write
 * and read each radio type so that the class and toString() come back unchanged.
 */
package com.nokia.odnp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CellIdentityTest {
    /**
     * Writes to an in-memory stream and reads the same bytes back, so write and read must agree on
     * field order and on how the radio type is marked.
     */
    private static CellIdentity roundTrip(CellIdentity cell) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CellIdentitySerializer.write(new DataOutputStream(bytes), cell);
        return CellIdentitySerializer.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void identitiesOutsideTheirRangesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new GeranCellIdentity("00101", 100, 0));
        assertThrows(IllegalArgumentException.class, () -> new GeranCellIdentity("00101", 0xffff, 1001));
        assertThrows(IllegalArgumentException.class, () -> new UtranCellIdentity("00101", 0x0fffffff));
        assertThrows(IllegalArgumentException.class, () -> new LteCellIdentity("00101", 0).setTac(65535));
        assertThrows(IllegalArgumentException.class, () -> new GeranCellIdentity("0010", 100, 1001).setMnc(1000));
        assertThrows(IllegalArgumentException.class, () -> new GeranCellIdentity("01", 100, 1001));
        // Example: "24491" gives MCC 244 from the first three digits and MNC 91 from the rest.
        GeranCellIdentity cell = new GeranCellIdentity("24491", 100, 1001);
        assertEquals(244, cell.getMcc());
        assertEquals(91, cell.getMnc());
    }

    @Test
    public void eachRadioTypeSurvivesSerialisation() {
        GeranCellIdentity geran = new GeranCellIdentity("00101", 100, 1001);
        geran.setRxLevel(-70);
        UtranCellIdentity utran = new UtranCellIdentity("00101", 2000001);
        utran.setLocationAreaCode(2000);
        // Covers a UTRAN cell whose location area code was never set.
        UtranCellIdentity utranWithoutLac = new UtranCellIdentity("00101", 2000002);
        LteCellIdentity lte = new LteCellIdentity("00101", 3000001);
        lte.setTac(300);
        for (CellIdentity cell : new CellIdentity[] {geran, utran, utranWithoutLac, lte}) {
            CellIdentity read = roundTrip(cell);
            assertEquals(cell.getClass(), read.getClass());
            assertEquals(cell.toString(), read.toString());
        }
    }
}
