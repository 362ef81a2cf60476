package de.velbelor.vehiclelink;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

/**
 * The host's part, run by Robolectric: starts the stand-in vehicle and upload service, shows
 * Android the vehicle WLAN, starts MainActivity, presses "Diagnose senden" and prints the screen
 * and what the upload service received. Run: mvn -B test -Dtest=VehicleLinkHost [-Dmillivolts=12640]
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleLinkHost {
    @Test
    public void run() throws Exception {
        int millivolts = Integer.getInteger("millivolts", 12640);
        try (VehicleStandIn vehicle = new VehicleStandIn(InetAddress.getByName("127.0.0.1"), millivolts, 0x12);
             UploadStandIn upload = new UploadStandIn(443)) {
            AndroidHost.vehicleWlan(RuntimeEnvironment.getApplication());
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AndroidHost.awaitText(activity, " V (roh");
            AndroidHost.child(activity, 0).performClick();
            System.out.println("=== Bildschirm ===\n" + AndroidHost.awaitText(activity, "Upload: "));
            System.out.println("=== Upload-Dienst erhielt ===\n" + upload.reports);
        }
    }
}
