/*
 * Builds a one-line device status token from the battery level, the charging state, the Wi-Fi
 * signal strength and the transport type of a given network, for example "DEVB86C1S55T1". Each
 * reading sits in its own try block, so a failure leaves its value at the starting sentinel and
 * the token is still produced.
 */
package de.velbelor.vehiclelink;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

/** Android-Gerätewerte am Diagnose-WLAN; kein Diagnosebus wird gelesen. */
final class DeviceTelemetry {
    private DeviceTelemetry() { }

    static String capToken(Context context, Network network) {
        // 999 marks an unknown battery level or signal, because valid values are 0 to 100 and 1 to
        // 126. Charging and transport fall back to 0.
        int battery = 999, charging = 0, rssi = 999, transport = 0;
        try {
            // A null receiver returns the last sticky battery broadcast without subscribing to
            // later ones.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // The level is scaled to a percentage and clamped; level 43 with scale 50 gives 43
                // * 100 / 50 = 86.
                if (level >= 0 && scale > 0) battery = Math.max(0, Math.min(100, Math.round(level * 100f / scale)));
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // FULL counts as charging as well, so 1 means the device reports charging or full,
                // and 0 covers every other status.
                charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL ? 1 : 0;
            }
        } catch (Exception ignored) { }
        try {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = manager == null || network == null ? null : manager.getNetworkCapabilities(network);
            if (capabilities != null) {
                // 1 = WLAN, 2 = Ethernet, 0 = sonstiges
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transport = 1;
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transport = 2;
                else transport = 0;
            }
            // Signal strength is read only when the given network is Wi-Fi, and it comes from
            // WifiManager's connection info rather than from that network object.
            if (transport == 1) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
                // Only readings from -126 to -1 dBm are accepted, and the sign is flipped, so -55
                // dBm is written as S55.
                if (info != null && info.getRssi() < 0 && info.getRssi() > -127) rssi = -info.getRssi();
            }
        } catch (Exception ignored) { }
        return "DEVB" + battery + "C" + charging + "S" + rssi + "T" + transport;
    }
}
