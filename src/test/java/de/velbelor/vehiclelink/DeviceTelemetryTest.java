/*
 * Checks the token capToken builds from the battery state, the WLAN signal and the network's
 * transport, including the default fields it keeps when a value cannot be read.
 */
package de.velbelor.vehiclelink;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTelemetryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tokenOfVehicleWlan() {
        // vehicleWlan sets a battery at 37 of 50, charging, and an RSSI of -63 dBm on a WLAN
        // network. The expected token pairs these with B74, C1, S63 and T1.
        assertEquals("DEVB74C1S63T1", DeviceTelemetry.capToken(context, AndroidHost.vehicleWlan(context)));
    }

    @Test
    public void unreadableValuesKeepDefaults() {
        assertEquals("DEVB999C0S999T0", DeviceTelemetry.capToken(context, null));
        // An RSSI of -127 counts as unreadable, so S999 stays while the WLAN network turns T0 into
        // T1.
        AndroidHost.wifiRssi(context, -127);
        assertEquals("DEVB999C0S999T1", DeviceTelemetry.capToken(context,
                AndroidHost.addNetwork(context, 101, NetworkCapabilities.TRANSPORT_WIFI, null)));
    }

    @Test
    public void fullBatteryChargesAndEthernetHasNoSignal() {
        // A full status is expected as C1, the same as charging, and Ethernet gets S999 even
        // though an RSSI is set.
        AndroidHost.battery(context, 50, 50, BatteryManager.BATTERY_STATUS_FULL);
        AndroidHost.wifiRssi(context, -40);
        assertEquals("DEVB100C1S999T2", DeviceTelemetry.capToken(context,
                AndroidHost.addNetwork(context, 101, NetworkCapabilities.TRANSPORT_ETHERNET, null)));
    }
}
