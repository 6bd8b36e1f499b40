/*
 * Checks that a version string parses from two to four dot-separated numbers, with an optional
 * leading "v", and that comparison goes numerically, field by field.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The parse rules of a version string and the order of versions.
 */
public class VersionTest {
    @Test
    public void ParsesTwoToFourFields() {
        assertEquals("1.2", new Version("1.2").toString());
        assertEquals("1.2.3.4", new Version("v1.2.3.4").toString());
        // A missing build field reads as -1.
        assertEquals(-1, new Version("1.2").getBuild());
        // Null, one field, five fields and a non-numeric field each throw NumberFormatException.
        for (String bad : new String[] { null, "1", "1.2.3.4.5", "1.v2", "1.2.x" }) {
            try {
                new Version(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void ComparesFieldByField() {
        assertTrue(new Version("1.10").CompareTo(new Version("1.9")) > 0);
        // 1.2 ranks below 1.2.0, since a missing field sits below 0.
        assertTrue(new Version("1.2").CompareTo(new Version("1.2.0")) < 0);
        assertTrue(new Version("2.0.0.1").CompareTo(new Version("2.0.0.0")) > 0);
        assertEquals(0, new Version("3.1.4").CompareTo(new Version(3, 1, 4)));
        // Any version ranks above null.
        assertTrue(new Version(1, 0).CompareTo(null) > 0);
    }
}
