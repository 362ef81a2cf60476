/*
 * Checks NetworkSelector in four areas: the ranking of candidate vehicle networks, the skipping of
 * networks without a usable IPv4 address, the labels for the default route and for single
 * networks, and the cellular and WLAN leases. A lease registers a callback, waits for a network
 * and unregisters. Networks are added through AndroidHost into Robolectric's ConnectivityManager,
 * whose own default networks carry no IPv4 link address and so never appear among the candidates.
 */
package de.velbelor.vehiclelink;

import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_VPN;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class NetworkSelectorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);

    @Test
    public void vehiclePathsInPriorityOrder() {
        // The networks are added in reverse of the expected order, so the assertion checks a
        // ranking and not insertion order.
        Network rest = AndroidHost.addNetwork(context, 101, TRANSPORT_WIFI, "wlan1", "10.0.0.5/24");
        Network s100 = AndroidHost.addNetwork(context, 102, TRANSPORT_ETHERNET, "eth0", "192.168.100.2/24");
        Network s16 = AndroidHost.addNetwork(context, 103, TRANSPORT_WIFI, "wlan2", "192.168.16.3/24");
        Network s4 = AndroidHost.addNetwork(context, 104, TRANSPORT_WIFI, "wlan0", "192.168.4.2/24");
        // An extra link-local IPv4 address puts this network ahead of s4, even though both share
        // the same private subnet.
        Network apipa = AndroidHost.addNetwork(context, 105, TRANSPORT_WIFI, "wlan3", "192.168.4.7/24", "169.254.1.2/16");
        List<Network> order = new ArrayList<>();
        for (NetworkSelector.LocalPath path : NetworkSelector.findLocalVehiclePaths(context)) order.add(path.network);
        // The order is apipa, s4, s16, s100 and then rest. The Ethernet network s100 sits between
        // WLAN networks, so the ranking follows the addresses and not the transport.
        assertEquals(List.of(apipa, s4, s16, s100, rest), order);
        NetworkSelector.LocalPath first = NetworkSelector.findLocalVehiclePath(context);
        // findLocalVehiclePath returns the head of the ranked list, together with its link
        // properties.
        assertSame(apipa, first.network);
        assertEquals("wlan3", first.linkProperties.getInterfaceName());
        // Index 3 is s100, labelled from its Ethernet transport.
        assertEquals("Ethernet", NetworkSelector.findLocalVehiclePaths(context).get(3).transport);
    }

    @Test
    public void networksWithoutUsableIpv4AreSkipped() {
        // A cellular network is excluded even with an address whose subnet ranks high on WLAN.
        AndroidHost.addNetwork(context, 101, TRANSPORT_CELLULAR, "rmnet0", "192.168.4.2/24");
        AndroidHost.addNetwork(context, 102, TRANSPORT_WIFI, "wlan0", "fe80::1/64");
        // A loopback-only link is excluded even on Ethernet.
        AndroidHost.addNetwork(context, 103, TRANSPORT_ETHERNET, "lo", "127.0.0.1/8");
        Network noCaps = AndroidHost.addNetwork(context, 104, TRANSPORT_WIFI, "wlan1", "192.168.4.3/24");
        // Null capabilities exclude a network that would otherwise rank with s4.
        shadowOf(cm).setNetworkCapabilities(noCaps, null);
        assertTrue(NetworkSelector.findLocalVehiclePaths(context).isEmpty());
        assertNull(NetworkSelector.findLocalVehiclePath(context));
    }

    @Test
    public void routeAndNetworkLabels() {
        // Robolectric's active network starts as cellular and not validated.
        assertEquals("Mobilfunk • nicht validiert", NetworkSelector.describeDefaultInternetRoute(context));
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addTransportType(TRANSPORT_WIFI);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Replacing the active network's capabilities with WLAN plus VALIDATED changes both halves
        // of the label.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
        assertEquals("WLAN • Internet bestätigt", NetworkSelector.describeDefaultInternetRoute(context));

        Network ethernet = AndroidHost.addNetwork(context, 101, TRANSPORT_ETHERNET, null);
        Network vpn = AndroidHost.addNetwork(context, 102, TRANSPORT_VPN, null);
        Network wifiVpn = AndroidHost.addNetwork(context, 103, TRANSPORT_VPN, null);
        // This VPN also carries WLAN and is labelled WLAN, so WLAN takes precedence over VPN.
        shadowOf(cm.getNetworkCapabilities(wifiVpn)).addTransportType(TRANSPORT_WIFI);
        // This network is never added to the manager, so it has no capabilities and its label
        // falls back to the network's own string.
        Network unknown = ShadowNetwork.newInstance(104);
        assertEquals("Android-Standardroute", NetworkSelector.describeNetwork(context, null));
        assertEquals("Ethernet", NetworkSelector.describeNetwork(context, ethernet));
        assertEquals("VPN", NetworkSelector.describeNetwork(context, vpn));
        assertEquals("WLAN", NetworkSelector.describeNetwork(context, wifiVpn));
        assertEquals("Netzwerk " + unknown, NetworkSelector.describeNetwork(context, unknown));
        assertTrue(NetworkSelector.isEthernet(context, ethernet));
        assertFalse(NetworkSelector.isEthernet(context, vpn));
        assertFalse(NetworkSelector.isEthernet(context, null));

        shadowOf(cm).clearAllNetworks();
        // With no active network, the route label is keine.
        assertEquals("keine", NetworkSelector.describeDefaultInternetRoute(context));
    }

    @Test
    public void leaseTakesFirstNetworkAndReleasesOnce() throws Exception {
        // requestCellularLease blocks until a network arrives. It runs on another thread while the
        // test drives the callback from here.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<NetworkSelector.CellularLease> pending =
                    executor.submit(() -> NetworkSelector.requestCellularLease(context, 10_000));
            while (shadowOf(cm).getNetworkCallbacks().isEmpty()) Thread.sleep(10);
            ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
            Network first = ShadowNetwork.newInstance(201);
            callback.onAvailable(first);
            // A second onAvailable must not replace the first network in the lease.
            callback.onAvailable(ShadowNetwork.newInstance(202));
            NetworkSelector.CellularLease lease = pending.get();
            assertSame(first, lease.network);
            assertTrue(lease.isExplicitRequest());
            lease.close();
            assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
            // The same callback is registered again by hand, and closing again leaves it in place.
            // So the lease releases only once, and a second close does nothing.
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
            lease.close();
            assertTrue(shadowOf(cm).getNetworkCallbacks().contains(callback));
        } finally {
            // shutdownNow interrupts the worker if the lease never returned.
            executor.shutdownNow();
        }
    }

    @Test
    public void leaseTimeoutOrInterruptUnregisters() throws Exception {
        // Nothing calls the callback within 50 ms. The lease is null and its callback is
        // unregistered again.
        assertNull(NetworkSelector.requestWifiLease(context, 50));
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        // With the interrupt flag already set, the wait throws InterruptedException instead of
        // returning, and the callback is still unregistered.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, () -> NetworkSelector.requestWifiLease(context, 10_000));
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
