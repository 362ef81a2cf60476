/*
 * Runs MainActivity end to end under Robolectric. With a vehicle WLAN, a vehicle listener and an
 * upload server in place, the screen must show every diagnosis step, and the button must upload
 * exactly the text shown before the click. Without a vehicle network, the diagnosis must end with
 * its not-found line.
 */
package de.velbelor.vehiclelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsDiagnosisAndButtonUploadsIt() throws Exception {
        try (VehicleStandIn vehicle = new VehicleStandIn(InetAddress.getByName("127.0.0.1"), 12640, 0x12);
             UploadStandIn upload = new UploadStandIn(443)) {
            // The network must exist before the activity starts, since the diagnosis thread reads
            // the networks right after onCreate.
            AndroidHost.vehicleWlan(RuntimeEnvironment.getApplication());
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits for the raw-value part of the voltage line, the last line the diagnosis
            // writes.
            String screen = AndroidHost.awaitText(activity, " V (roh");
            for (String part : new String[]{"Internet-Route: Mobilfunk • nicht validiert", "Android-Netze:",
                    "• WLAN [wlan0] 192.168.4.2/24", "Fahrzeugnetz: WLAN • DEVB74C1S63T1",
                    "DCAN TCP 127.0.0.1:23 • THOR / MHD CAN • lokal 192.168.4.2/24", "0x12: 12.64 V"}) {
                assertTrue(part, screen.contains(part));
            }
            AndroidHost.child(activity, 0).performClick();
            assertTrue(AndroidHost.awaitText(activity, "Upload: ").contains("Upload: 1\n"));
            // The uploaded text equals the screen captured before the click, so the Upload line
            // added afterwards is not part of it.
            assertEquals(screen, upload.reports.get(0).get("text"));
            assertEquals("1.0", upload.reports.get(0).get("version"));
        }
    }

    @Test
    public void withoutVehicleNetworkTheDiagnosisStops() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = AndroidHost.awaitText(activity, "Kein Fahrzeugnetz gefunden.");
        // endsWith proves nothing was logged after the early return.
        assertTrue(screen, screen.endsWith("Kein Fahrzeugnetz gefunden.\n"));
    }
}
