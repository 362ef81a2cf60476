/*
 * Holds the result of a vehicle adapter search and picks the local IPv4 address on the adapter's
 * link. Result is an immutable bundle set once by its constructor: the local address and prefix,
 * the target address and port, vin, a display label, the transport and the adapter name.
 */
package de.velbelor.vehiclelink;

import android.net.LinkAddress;
import android.net.LinkProperties;

import java.net.Inet4Address;
import java.net.InetAddress;

/** Ergebnis einer Adaptersuche und die Wahl der lokalen IPv4-Adresse. */
final class EnetDiscovery {
    private EnetDiscovery() { }

    enum Transport { DCAN }

    /** Die erste IPv4-Adresse des Links (ohne Loopback), oder null. */
    static LinkAddress chooseIpv4(LinkProperties linkProperties) {
        for (LinkAddress la : linkProperties.getLinkAddresses()) {
            InetAddress address = la.getAddress();
            // IPv6 and loopback entries are passed over in list order. For an IPv6 link-local
            // entry, then a loopback entry, then a private IPv4 entry, the third one is returned.
            if (address instanceof Inet4Address && !address.isLoopbackAddress()) return la;
        }
        return null;
    }

    static final class Result {
        final Inet4Address localAddress;
        final int prefixLength;
        final Inet4Address target;
        final String vin;
        final String label;
        final Transport transport;
        final String adapter;
        final int port;

        Result(Inet4Address localAddress, int prefixLength, Inet4Address target, String vin,
               String label, Transport transport, String adapter, int port) {
            this.localAddress = localAddress;
            this.prefixLength = prefixLength;
            this.target = target;
            this.vin = vin;
            this.label = label;
            this.transport = transport;
            this.adapter = adapter;
            this.port = port;
        }
    }
}
