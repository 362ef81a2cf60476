package de.velbelor.vehiclelink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

/** The phone around the app, on Robolectric's host: networks, battery and WLAN signal it shows Android. */
final class AndroidHost {
    private AndroidHost() { }

    /** Adds a network with the given transport and, where given, an interface with these addresses. */
    static Network addNetwork(Context context, int netId, int transport, String iface, String... addresses) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(netId);
        shadowOf(cm).addNetwork(network, null);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        if (iface != null) {
            LinkProperties lp = new LinkProperties();
            lp.setInterfaceName(iface);
            for (String address : addresses) lp.addLinkAddress(new LinkAddress(address));
            shadowOf(cm).setLinkProperties(network, lp);
        }
        return network;
    }

    static void battery(Context context, int level, int scale, int status) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    static void wifiRssi(Context context, int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The vehicle WLAN 192.168.4.2/24 on wlan0, a battery at 37 of 50 charging, RSSI -63 dBm. */
    static Network vehicleWlan(Context context) {
        battery(context, 37, 50, BatteryManager.BATTERY_STATUS_CHARGING);
        wifiRssi(context, -63);
        return addNetwork(context, 100, NetworkCapabilities.TRANSPORT_WIFI, "wlan0", "192.168.4.2/24");
    }

    /** The layout's children under the action bar: 0 is the button, 1 the scroll view. */
    static View child(Activity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    /** Runs the main looper until the screen's text holds the marker, for at most 30 s. */
    static String awaitText(Activity activity, String marker) throws InterruptedException {
        TextView text = (TextView) ((ViewGroup) child(activity, 1)).getChildAt(0);
        for (int i = 0; i < 300 && !text.getText().toString().contains(marker); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text.getText().toString();
    }
}
