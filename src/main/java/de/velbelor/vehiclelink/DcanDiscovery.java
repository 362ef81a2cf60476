/*
 * Checks that a TCP connection to one fixed adapter address and port can be opened over the given
 * Android network, closes it at once and returns a DCAN-type result built from the network's local
 * IPv4 address, its prefix length and the target. The local address comes from
 * EnetDiscovery.chooseIpv4. A missing IPv4 address or any connect failure ends in an
 * IllegalStateException whose message names the target.
 */
package de.velbelor.vehiclelink;

import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Prüft, ob ein THOR/MHD-CAN-Adapter auf der festen Adapter-Adresse per TCP erreichbar ist. */
final class DcanDiscovery {
    /**
     * Read once when the class loads; the system property vehiclelink.dcanIp replaces the default
     * address.
     */
    static final String TARGET_IP = System.getProperty("vehiclelink.dcanIp", "192.168.4.1");
    static final int TARGET_PORT = 23;

    static EnetDiscovery.Result discover(Network network, LinkProperties linkProperties) throws Exception {
        LinkAddress local = EnetDiscovery.chooseIpv4(linkProperties);
        if (local == null) throw new IllegalStateException("Keine IPv4-Adresse am Adapter-WLAN gefunden.");
        Inet4Address source = (Inet4Address) local.getAddress();
        Inet4Address target = (Inet4Address) InetAddress.getByName(TARGET_IP);
        Socket socket = null;
        try {
            // A socket from the network's own factory makes the connect go over that network
            // rather than the default route.
            socket = network.getSocketFactory().createSocket();
            socket.setTcpNoDelay(true);
            // Only reachability is tested: the socket gets 1400 ms to connect and is closed in the
            // finally block whether or not the connect succeeded.
            socket.connect(new InetSocketAddress(target, TARGET_PORT), 1400);
        } catch (Exception exception) {
            throw new IllegalStateException("Kein THOR/MHD-CAN Adapter auf " + TARGET_IP + ":" + TARGET_PORT + " erreichbar.", exception);
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (Exception ignored) {}
            }
        }
        // The result is reached only after a successful connect, and TARGET_PORT is passed again
        // as its last argument.
        return new EnetDiscovery.Result(source, local.getPrefixLength(), target, "",
                "DCAN TCP " + TARGET_IP + ":" + TARGET_PORT,
                EnetDiscovery.Transport.DCAN,
                "THOR / MHD CAN",
                TARGET_PORT);
    }
}
