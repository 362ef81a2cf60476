/*
 * Checks DiagUploader: the text listing of all Android networks, the choice of the network used
 * for internet, and the HTTPS form upload. The upload tests cover the second port, the error
 * strings and the shortening of long text. Uploads go to an UploadStandIn on the local host, which
 * keeps each accepted form and answers with a running id.
 */
package de.velbelor.vehiclelink;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DiagUploaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);

    @Test
    public void networksListsEveryNetwork() {
        Network wlan = AndroidHost.vehicleWlan(context);
        // Robolectric already holds a cellular and a WLAN network, so the listing has three
        // entries. Only the added network carries an interface and address, and it is the one
        // marked validated.
        shadowOf(cm.getNetworkCapabilities(wlan)).addCapability(NET_CAPABILITY_VALIDATED);
        assertEquals("Android-Netze:\n• Mobilfunk\n• WLAN\n• WLAN [wlan0] 192.168.4.2/24 (Internet)",
                DiagUploader.networks(context));
        // With no networks left, the listing collapses into a single line.
        shadowOf(cm).clearAllNetworks();
        assertEquals("Android-Netze: keine", DiagUploader.networks(context));
    }

    @Test
    public void internetNetworkPrefersValidatedActiveNetwork() {
        // With no validated network present, none is returned.
        assertNull(DiagUploader.internetNetwork(context));
        Network noInternet = AndroidHost.addNetwork(context, 101, TRANSPORT_WIFI, null);
        shadowOf(cm.getNetworkCapabilities(noInternet)).addCapability(NET_CAPABILITY_VALIDATED);
        // VALIDATED alone is not enough; a network without INTERNET is not chosen.
        assertNull(DiagUploader.internetNetwork(context));
        Network other = AndroidHost.addNetwork(context, 102, TRANSPORT_WIFI, null);
        shadowOf(cm.getNetworkCapabilities(other)).addCapability(NET_CAPABILITY_INTERNET);
        shadowOf(cm.getNetworkCapabilities(other)).addCapability(NET_CAPABILITY_VALIDATED);
        // A network with both capabilities is chosen while the active network is not validated.
        assertSame(other, DiagUploader.internetNetwork(context));
        Network active = cm.getActiveNetwork();
        shadowOf(cm.getNetworkCapabilities(active)).addCapability(NET_CAPABILITY_VALIDATED);
        // Once the active network is validated too, it is preferred over the other qualifying
        // network.
        assertSame(active, DiagUploader.internetNetwork(context));
    }

    @Test
    public void sendPostsFormAndReturnsId() throws Exception {
        try (UploadStandIn upload = new UploadStandIn(443)) {
            // The server answers ID=1, and send returns just the number.
            assertEquals("1", DiagUploader.send(context, "1.0", "Zeile 1\nZeile 2"));
            Map<String, String> report = upload.reports.get(0);
            assertEquals("VehicleLink Android", report.get("app"));
            assertEquals("1.0", report.get("version"));
            // The device and android fields come from Robolectric's build values, so these
            // expectations hold only under this test runtime.
            assertEquals("robolectric robolectric", report.get("device"));
            assertEquals("15 (SDK 35)", report.get("android"));
            assertEquals("Zeile 1\nZeile 2", report.get("text"));
        }
    }

    @Test
    public void errorsFallBackButCodesBelow500DoNot() throws Exception {
        // No server listens on either port, so the result names the exception class of the failed
        // connection.
        assertEquals("nicht gesendet (ConnectException)", DiagUploader.send(context, "1.0", "Text"));
        // A server only on 7444 still receives the report, so a connection failure on 443 leads to
        // a second try on that port.
        try (UploadStandIn fallback = new UploadStandIn(7444)) {
            assertEquals("1", DiagUploader.send(context, "1.0", "Text"));
        }
        try (UploadStandIn upload = new UploadStandIn(443)) {
            // The empty text gets 400 from the server on 443. That code is returned as is and is
            // not replaced by the connection error a try on the unserved second port would give.
            assertEquals("nicht gesendet (HTTP 400)", DiagUploader.send(context, "1.0", ""));
        }
    }

    @Test
    public void longLogKeepsItsLast30000Characters() throws Exception {
        // The log has 5 + 30000 = 30005 characters. The first five are dropped and a marker line
        // is put in front, so the sent text is the marker followed by the last 30000 characters.
        String log = "A".repeat(5) + "B".repeat(30_000);
        try (UploadStandIn upload = new UploadStandIn(443)) {
            DiagUploader.send(context, "1.0", log);
            assertEquals("…(gekürzt)\n" + "B".repeat(30_000), upload.reports.get(0).get("text"));
        }
    }
}
