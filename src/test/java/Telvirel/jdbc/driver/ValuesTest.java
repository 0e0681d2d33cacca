/*
 * Builds driver value objects directly, with no server, and reads them back.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Values that the driver's own code builds, read back without a server.
 */
public class ValuesTest
{
    @Test
    public void numericSettersReadBackWhatWasSet() throws Exception
    {
        mtdNumeric sNum = new mtdNumeric(10);
        // The int, the long beyond int range and the double each read back as the same BigDecimal;
        // the double 0.1 must come back as the decimal 0.1, and after setNull toString gives null.
        sNum.set(-70000);
        assertEquals(new BigDecimal(-70000), sNum.getBigDecimal());
        sNum.set(3000000000L);
        assertEquals(new BigDecimal(3000000000L), sNum.getBigDecimal());
        sNum.set(0.1);
        assertEquals(new BigDecimal("0.1"), sNum.getBigDecimal());
        sNum.setNull();
        assertNull(sNum.toString());
    }

    @Test
    public void characterValues() throws Exception
    {
        // A new ABString of length 8 gives null from getNumeric, and getValue returns a
        // StringBuffer's characters as a char array.
        assertNull(new ABString(new ABEncoder("UTF-8", false), 8).getNumeric());
        assertArrayEquals("ab".toCharArray(), ABString.getValue(new StringBuffer("ab")));
    }
}
