/*
 * Collects the device's network state as text and posts a diagnostic report as a URL-encoded HTTPS
 * form. send first picks a validated network through internetNetwork, trims the log and builds the
 * body once, then tries the endpoints in order. It falls through to the next endpoint only on an
 * exception or HTTP 5xx. The caller gets either the ID from a 200 response or a "nicht gesendet"
 * string naming the last error. networks() is separate and only formats text.
 */
package de.velbelor.vehiclelink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sendet App-Version, Gerät, Android-Version und Diagnosetext.
 * KEINE Geräte-/WLAN-Kennungen, KEINE Standorte.
 */
final class DiagUploader {
    /**
     * Tried in array order; the second entry is used only after the first throws or answers with
     * 5xx.
     */
    private static final String[] ENDPOINTS = new String[]{
            "https://upload.example/api/diag",
            "https://fallback.example:7444/api/diag"
    };

    private DiagUploader() { }

    /** Menschlich lesbare Liste ALLER Android-Netzwerke/Schnittstellen. */
    static String networks(Context context) {
        StringBuilder out = new StringBuilder("Android-Netze:");
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            // A null ConnectivityManager throws here and is caught, so the text ends in "nicht
            // lesbar (NullPointerException)".
            Network[] list = cm.getAllNetworks();
            if (list.length == 0) out.append(" keine");
            for (Network network : list) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                LinkProperties lp = cm.getLinkProperties(network);
                out.append("\n• ").append(NetworkSelector.describeNetwork(context, network));
                if (lp != null) {
                    out.append(" [").append(lp.getInterfaceName()).append("]");
                    for (LinkAddress addr : lp.getLinkAddresses()) out.append(" ").append(addr.toString());
                }
                // "(Internet)" reflects only the VALIDATED capability; INTERNET is not checked
                // here.
                if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) out.append(" (Internet)");
            }
        } catch (Exception exception) {
            out.append(" nicht lesbar (").append(exception.getClass().getSimpleName()).append(")");
        }
        return out.toString();
    }

    /** Ein validiertes Internet-Netz, bevorzugt das aktive Netz. */
    static Network internetNetwork(Context context) {
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            Network active = cm.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
            // The active network is accepted on VALIDATED alone. Other networks need both INTERNET
            // and VALIDATED, and the first match in getAllNetworks wins.
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return active;
            }
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities item = cm.getNetworkCapabilities(network);
                if (item != null
                        && item.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && item.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return network;
                }
            }
        } catch (Exception ignored) { }
        // null covers both no match and any exception; send then opens connections without binding
        // them to a network.
        return null;
    }

    /** Blocking; gibt ID/Status zurück. */
    static String send(Context context, String appVersion, String decodedLog) {
        Network network = internetNetwork(context);
        String body;
        try {
            // Only the last 30000 characters are kept: a 45000-character log becomes the marker
            // plus characters 15000 to 44999. A null log throws here and returns "nicht gesendet
            // (NullPointerException)".
            if (decodedLog.length() > 30_000) {
                decodedLog = "…(gekürzt)\n" + decodedLog.substring(decodedLog.length() - 30_000);
            }
            body = "app=" + enc("VehicleLink Android")
                    + "&version=" + enc(appVersion)
                    + "&device=" + enc(Build.MANUFACTURER + " " + Build.MODEL)
                    + "&android=" + enc(Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")")
                    + "&text=" + enc(decodedLog);
        } catch (Exception exception) {
            return "nicht gesendet (" + exception.getClass().getSimpleName() + ")";
        }
        String lastError = "";
        for (String endpoint : ENDPOINTS) { // primär, dann Ausweich-Endpoint
            HttpURLConnection http = null;
            try {
                URL url = new URL(endpoint);
                // The cast requires HTTPS URLs, which both endpoints are.
                http = network == null
                        ? (HttpsURLConnection) url.openConnection()
                        : (HttpsURLConnection) network.openConnection(url);
                http.setConnectTimeout(8000);
                http.setReadTimeout(8000);
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream stream = http.getOutputStream()) {
                    stream.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = http.getResponseCode();
                // The error stream is used from status 400 up; read turns a null stream into an
                // empty string.
                String response = read(code < 400 ? http.getInputStream() : http.getErrorStream());
                // Success needs both status 200 and a line starting with "ID=". A 200 without such
                // a line records "HTTP 200" and ends the loop.
                if (code == 200) {
                    for (String line : response.split("\n")) {
                        if (line.startsWith("ID=")) return line.substring(3).trim();
                    }
                }
                lastError = "HTTP " + code;
                // Statuses below 500 end the loop, so a 4xx never reaches the second endpoint,
                // while 5xx and exceptions move on to it.
                if (code < 500) break; // unter 500 kein Endpoint-Fallback
            } catch (Exception exception) {
                lastError = exception.getClass().getSimpleName();
            } finally {
                // Runs on the return and break paths too, so each attempt's connection is
                // released.
                if (http != null) http.disconnect();
            }
        }
        return "nicht gesendet (" + lastError + ")";
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        try (InputStream in = stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // The 65536-byte limit is checked before each chunk is written, so up to 65535 + 4096
            // = 69631 bytes can be kept. A read of 0 or -1 stops the loop.
            while ((read = in.read(chunk)) > 0 && buffer.size() < 65536) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toString("UTF-8");
        }
    }
}
