/*
 * Finds and labels the Android networks a vehicle link can use, and holds explicit network
 * requests open. findLocalVehiclePaths walks all known networks, keeps Wi-Fi or Ethernet networks
 * with a non-loopback IPv4 address and orders them by address range; findLocalVehiclePath takes
 * the head of that list. The describe methods turn a network's transport into a short German
 * label. Both lease methods go through requestLease, and the returned lease must be closed to
 * withdraw the request.
 */
package de.velbelor.vehiclelink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class NetworkSelector {

    static final class LocalPath {
        final Network network;
        final LinkProperties linkProperties;
        final String transport;

        LocalPath(Network network, LinkProperties linkProperties, String transport) {
            this.network = network;
            this.linkProperties = linkProperties;
            this.transport = transport;
        }
    }

    /**
     * Findet alle aktuellen lokalen Fahrzeugpfade in einer bekannten Priorität:
     * Link-Local/APIPA zuerst, dann 192.168.4.x, 192.168.16.x, 192.168.100.x.
     * Die Reihenfolge der übrigen Netzwerke bleibt stabil nach Android-Erkennungsreihenfolge.
     */
    static List<LocalPath> findLocalVehiclePaths(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // One bucket per priority level; appending them in order at the end ranks the levels,
        // while each bucket keeps Android's enumeration order.
        List<LocalPath> apipa = new ArrayList<>();
        List<LocalPath> s4 = new ArrayList<>();
        List<LocalPath> s16 = new ArrayList<>();
        List<LocalPath> s100 = new ArrayList<>();
        List<LocalPath> rest = new ArrayList<>();
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            LinkProperties lp = cm.getLinkProperties(n);
            // Android returns null for a network that disappeared since getAllNetworks, so such
            // networks are skipped.
            if (caps == null || lp == null) continue;
            boolean dataTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            if (!dataTransport) continue;
            boolean hasV4 = false;
            boolean isApipa = false;
            boolean is4 = false;
            boolean is16 = false;
            boolean is100 = false;
            for (LinkAddress la : lp.getLinkAddresses()) {
                String ip = la.getAddress() == null ? null : la.getAddress().getHostAddress();
                // An address containing a colon counts as IPv6 and is skipped, as are 127.x
                // loopback addresses; only the remaining addresses set hasV4 and the range flags.
                if (ip == null || ip.indexOf(':') >= 0 || ip.startsWith("127.")) continue;
                hasV4 = true;
                if (ip.startsWith("169.254.")) isApipa = true;
                if (ip.startsWith("192.168.4.")) is4 = true;
                if (ip.startsWith("192.168.16.")) is16 = true;
                if (ip.startsWith("192.168.100.")) is100 = true;
            }
            if (!hasV4) continue;
            LocalPath path = new LocalPath(n, lp,
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "Ethernet" : "WLAN");
            if (isApipa) apipa.add(path);
            else if (is4) s4.add(path);
            else if (is16) s16.add(path);
            else if (is100) s100.add(path);
            else rest.add(path);
        }
        List<LocalPath> result = new ArrayList<>();
        result.addAll(apipa);
        result.addAll(s4);
        result.addAll(s16);
        result.addAll(s100);
        result.addAll(rest);
        return result;
    }

    /**
     * Null when no Wi-Fi or Ethernet network has a usable IPv4 address.
     */
    static LocalPath findLocalVehiclePath(Context context) {
        List<LocalPath> paths = findLocalVehiclePaths(context);
        return paths.isEmpty() ? null : paths.get(0);
    }

    /** Liefert die aktuelle Android-Standardroute für die allgemeine Internet-Verbindung. */
    static String describeDefaultInternetRoute(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network active = cm.getActiveNetwork();
        if (active == null) return "keine";
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        if (caps == null) return "unbekannt";
        String transport = describeNetwork(context, active);
        boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Produces labels such as "WLAN • Internet bestätigt"; the suffix reflects only whether
        // Android has validated internet access on the default network.
        return transport + (validated ? " • Internet bestätigt" : " • nicht validiert");
    }

    /**
     * The first matching transport wins in the order cellular, Wi-Fi, Ethernet, VPN. A null
     * network stands for the default route, and unknown capabilities or unlisted transports fall
     * back to the network's own string form.
     */
    static String describeNetwork(Context context, Network network) {
        if (network == null) return "Android-Standardroute";
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps == null) return "Netzwerk " + network;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "Mobilfunk";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "WLAN";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "Ethernet";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "VPN";
        return "Netzwerk " + network;
    }

    /**
     * Holds a network obtained through requestLease, for cellular and Wi-Fi requests alike. The
     * request stays in effect while the callback is registered; close unregisters it at most once
     * even across threads, since only the first compareAndSet succeeds. With a null callback there
     * is nothing to release and isExplicitRequest is false.
     */
    static final class CellularLease implements AutoCloseable {
        final Network network;
        private final ConnectivityManager cm;
        private final ConnectivityManager.NetworkCallback callback;
        private final AtomicBoolean released = new AtomicBoolean(false);

        CellularLease(Network network, ConnectivityManager cm,
                      ConnectivityManager.NetworkCallback callback) {
            this.network = network;
            this.cm = cm;
            this.callback = callback;
        }

        boolean isExplicitRequest() {
            return callback != null;
        }

        @Override
        public void close() {
            if (!released.compareAndSet(false, true)) return;
            if (callback != null) {
                try { cm.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
            }
        }
    }

    static CellularLease requestCellularLease(Context context, long timeoutMs)
            throws InterruptedException {
        return requestLease(context, NetworkCapabilities.TRANSPORT_CELLULAR, timeoutMs);
    }

    static CellularLease requestWifiLease(Context context, long timeoutMs)
            throws InterruptedException {
        return requestLease(context, NetworkCapabilities.TRANSPORT_WIFI, timeoutMs);
    }

    static boolean isEthernet(Context context, Network network) {
        if (network == null) return false;
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    private static CellularLease requestLease(Context context, int transport, long timeoutMs)
            throws InterruptedException {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        CountDownLatch latch = new CountDownLatch(1);
        // One-element array lets the anonymous callback pass the network to the waiting thread;
        // only the first onAvailable is kept and counts the latch down.
        Network[] found = new Network[1];
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(transport)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (found[0] == null) {
                    found[0] = network;
                    latch.countDown();
                }
            }
        };
        cm.requestNetwork(request, callback);
        try {
            // await returns false on timeout. On success the callback goes into the lease instead
            // of being unregistered, so the network stays requested until the lease is closed.
            if (latch.await(timeoutMs, TimeUnit.MILLISECONDS) && found[0] != null) {
                return new CellularLease(found[0], cm, callback);
            }
        } catch (InterruptedException e) {
            // An interrupted wait still withdraws the request before rethrowing.
            try { cm.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
            throw e;
        }
        // Timeout path: the request is withdrawn and null tells the caller no matching network
        // appeared in time.
        try { cm.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
        return null;
    }

    private NetworkSelector() {}
}
