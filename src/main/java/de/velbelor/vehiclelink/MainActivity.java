/*
 * Runs a diagnosis on a background thread as soon as the activity is created and appends each line
 * to a scrolling text view. A button uploads the text that is shown. Every line goes through log,
 * which posts the append to the UI thread, so the worker threads never touch the view. The
 * diagnosis reports the default route and all networks. It stops after one line if no vehicle
 * network is found or discovery throws; otherwise it shows the adapter and reads the supply
 * voltage.
 */
package de.velbelor.vehiclelink;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Startet die Diagnose im Hintergrund, zeigt jede Zeile und sendet den Text auf Knopfdruck. */
public class MainActivity extends Activity implements HuPacketProxy.Log {
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button send = new Button(this);
        send.setText("Diagnose senden");
        text = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        layout.addView(send);
        layout.addView(scroll);
        setContentView(layout);
        send.setOnClickListener(view -> {
            // The text is read on the UI thread before the upload thread starts. The upload
            // therefore sends a snapshot, and lines logged afterwards are not part of it.
            String shown = text.getText().toString();
            new Thread(() -> log("Upload: " + DiagUploader.send(this, versionName(), shown))).start();
        });
        new Thread(this::diagnose).start();
    }

    @Override
    public void log(String message) {
        runOnUiThread(() -> text.append(message + "\n"));
    }

    private void diagnose() {
        log("Internet-Route: " + NetworkSelector.describeDefaultInternetRoute(this));
        log(DiagUploader.networks(this));
        NetworkSelector.LocalPath path = NetworkSelector.findLocalVehiclePath(this);
        if (path == null) {
            log("Kein Fahrzeugnetz gefunden.");
            return;
        }
        log("Fahrzeugnetz: " + path.transport + " • " + DeviceTelemetry.capToken(this, path.network));
        EnetDiscovery.Result result;
        try {
            result = DcanDiscovery.discover(path.network, path.linkProperties);
        } catch (Exception exception) {
            log(exception.getMessage());
            return;
        }
        log(result.label + " • " + result.adapter + " • lokal " + result.localAddress.getHostAddress()
                + "/" + result.prefixLength);
        // Because logSuccess is true, the reader logs a successful value itself, so only a
        // negative result needs a line here.
        if (VoltageReader.readKl30Millivolts(path.network, result.target, this, true) < 0) {
            log("[SPANNUNG] Keine ECU hat geantwortet.");
        }
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception exception) {
            return "";
        }
    }
}
