/*
 * Checks that SubnetDescription parses and prints a.b.c.d/n prefixes, rejects lengths outside 0 to
 * 32, and tests addresses against the network bits only.
 */
package selnelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SubnetDescriptionTest {

    @Test
    public void parsesAndPrintsPrefix() throws Exception {
        assertEquals("192.168.10.0/24", new SubnetDescription("192.168.10.0/24").toString());
        // The top octet must come back unsigned.
        assertEquals("255.254.0.0/15", new SubnetDescription("255.254.0.0/15").toString());
    }

    @Test
    public void refusesPrefixLengthOutsideZeroTo32() {
        // 33 is one past the longest IPv4 prefix and -1 is below zero; both must fail with the
        // same message start.
        String[] bad = { "10.0.0.0/33", "10.0.0.0/-1" };
        for (int i = 0; i < bad.length; i++) {
            try {
                new SubnetDescription(bad[i]);
                fail("accepted " + bad[i]);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid subnet prefix length"));
            }
        }
    }

    @Test
    public void containsAddressInsideAndOutside() throws Exception {
        SubnetDescription net = new SubnetDescription("10.1.0.0/16");
        assertTrue(net.containsAddress("10.1.255.3"));
        assertFalse(net.containsAddress("10.2.0.1"));
        // A /0 prefix keeps no network bits, so every address is inside.
        assertTrue(new SubnetDescription("0.0.0.0/0").containsAddress("200.1.2.3"));
        // A /32 prefix matches exactly one address.
        SubnetDescription host = new SubnetDescription("192.0.2.7/32");
        assertTrue(host.containsAddress("192.0.2.7"));
        assertFalse(host.containsAddress("192.0.2.6"));
        // Host bits in the prefix do not move the range.
        assertTrue(new SubnetDescription("10.0.0.5/24").containsAddress("10.0.0.9"));
    }
}
