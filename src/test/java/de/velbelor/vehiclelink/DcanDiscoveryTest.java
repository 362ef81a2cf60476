/*
 * Checks adapter discovery against a local VehicleStandIn. When the link has one usable IPv4
 * address among others, discover returns that address and its prefix, the target and port 23, the
 * label, the adapter name and the DCAN transport. It throws IllegalStateException with distinct
 * messages when nothing answers or when the link has no IPv4 address at all.
 */
package de.velbelor.vehiclelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class DcanDiscoveryTest {
    private final Network network = ShadowNetwork.newInstance(5);

    private static LinkProperties link(String... addresses) {
        LinkProperties lp = new LinkProperties();
        for (String address : addresses) lp.addLinkAddress(new LinkAddress(address));
        return lp;
    }

    @Test
    public void findsAdapter() throws Exception {
        EnetDiscovery.Result result;
        // The vehicle listener runs only while discover is called. It is closed before the
        // asserts, so the assertions check only the returned Result.
        try (VehicleStandIn vehicle = new VehicleStandIn(InetAddress.getByName("127.0.0.1"), 12640)) {
            // The IPv6 and loopback entries come first, so the test proves they are skipped in
            // favour of the later IPv4 address.
            result = DcanDiscovery.discover(network, link("fe80::1/64", "127.0.0.1/8", "192.168.4.2/24"));
        }
        assertEquals("192.168.4.2", result.localAddress.getHostAddress());
        assertEquals(24, result.prefixLength);
        // The target is loopback while the local address is on another subnet, so the target is
        // not derived from the link's prefix.
        assertEquals("127.0.0.1", result.target.getHostAddress());
        assertEquals(23, result.port);
        assertEquals("DCAN TCP 127.0.0.1:23", result.label);
        assertEquals("THOR / MHD CAN", result.adapter);
        assertEquals(EnetDiscovery.Transport.DCAN, result.transport);
    }

    @Test
    public void failures() {
        IllegalStateException unreachable = assertThrows(IllegalStateException.class,
                () -> DcanDiscovery.discover(network, link("192.168.4.2/24")));
        assertEquals("Kein THOR/MHD-CAN Adapter auf 127.0.0.1:23 erreichbar.", unreachable.getMessage());
        assertNotNull(unreachable.getCause());
        IllegalStateException noIpv4 = assertThrows(IllegalStateException.class,
                () -> DcanDiscovery.discover(network, link("fe80::1/64", "127.0.0.1/8")));
        assertEquals("Keine IPv4-Adresse am Adapter-WLAN gefunden.", noIpv4.getMessage());
    }
}
