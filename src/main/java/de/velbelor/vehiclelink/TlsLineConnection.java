/*
 * Opens a TCP socket bound to a given Android network or the default route, runs a TLS handshake
 * with host-name checking and exchanges newline-terminated UTF-8 lines. connect must succeed
 * before the line methods or streams are used. For the cloud host name, the host that last
 * connected is kept in a static field shared by all instances and tried first.
 */
package de.velbelor.vehiclelink;

import android.net.Network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Öffnet eine TCP-Verbindung über das angegebene Android-Network (oder die Standardroute)
 * und baut darauf eine TLS-Verbindung für ein zeilenbasiertes Protokoll auf. Für den
 * Cloud-Host wird bei einem Fehler der jeweils andere Cloud-Host versucht.
 */
final class TlsLineConnection implements Closeable {

    private Socket raw;
    private SSLSocket ssl;
    private BufferedInputStream in;
    private BufferedOutputStream out;
    private static volatile String preferredCloudHost;

    /**
     * Example: with no stored preference the primary cloud host is tried; if it fails and the
     * fallback connects, the fallback is stored and tried first next time. If both fail the second
     * exception propagates and the preference stays unchanged.
     */
    void connect(Network network, String host, int port) throws Exception {
        if (!"cloud.example".equalsIgnoreCase(host)) {
            connectTo(network, host, port);
            return;
        }
        String preferred = preferredCloudHost != null ? preferredCloudHost : "cloud.example";
        String fallback = "cloud.example".equalsIgnoreCase(preferred)
                ? "cloud-fallback.example"
                : "cloud.example";
        try {
            connectTo(network, preferred, port);
            preferredCloudHost = preferred;
        } catch (Exception e) {
            // Resets raw so connectTo's raw == null check starts fresh for the fallback.
            close();
            raw = null;
            ssl = null;
            connectTo(network, fallback, port);
            preferredCloudHost = fallback;
        }
    }

    private void connectTo(Network network, String host, int port) throws Exception {
        InetAddress[] addresses = network != null
                ? network.getAllByName(host)
                : InetAddress.getAllByName(host);
        if (addresses == null || addresses.length == 0) {
            throw new IOException("DNS lieferte keine Adresse für " + host);
        }
        Exception lastError = null;
        // Each resolved address gets one attempt with a 10-second connect timeout; the first that
        // connects is kept, otherwise the last error is rethrown.
        for (InetAddress address : addresses) {
            Socket socket = null;
            try {
                socket = network != null ? network.getSocketFactory().createSocket() : new Socket();
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(address, port), 10000);
                raw = socket;
                break;
            } catch (Exception e) {
                lastError = e;
                try { if (socket != null) socket.close(); } catch (Exception ignored) {}
            }
        }
        if (raw == null) {
            if (lastError != null) throw lastError;
            throw new IOException("TCP-Verbindung zu " + host + ":" + port + " fehlgeschlagen.");
        }
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // autoClose is true, so closing the TLS socket also closes raw; with HTTPS endpoint
        // identification the certificate must match host.
        ssl = (SSLSocket) factory.createSocket(raw, host, port, true);
        SSLParameters p = ssl.getSSLParameters();
        p.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(p);
        ssl.setSoTimeout(20000);
        ssl.startHandshake();
        in = new BufferedInputStream(ssl.getInputStream(), 65536);
        out = new BufferedOutputStream(ssl.getOutputStream(), 65536);
    }

    /**
     * Synchronized so lines from several threads never interleave.
     */
    synchronized void sendLine(String line) throws IOException {
        byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(b);
        out.flush();
    }

    /**
     * Decodes the whole line at the end, so multi-byte UTF-8 characters stay intact. Every
     * carriage return is dropped. At end of stream a partial line is returned, null only when
     * nothing was read; over 1 MiB throws.
     */
    String readLine() throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        while (true) {
            int b = in.read();
            if (b < 0) {
                return bOut.size() == 0 ? null : bOut.toString(StandardCharsets.UTF_8.name());
            }
            if (b == '\n') return bOut.toString(StandardCharsets.UTF_8.name());
            if (b != '\r') bOut.write(b);
            if (bOut.size() > 1024 * 1024) throw new IOException("Cloud-Protokollzeile zu groß.");
        }
    }

    void setReadTimeout(int millis) throws IOException {
        if (ssl != null) ssl.setSoTimeout(millis);
    }

    InputStream input() { return in; }
    OutputStream output() { return out; }

    /**
     * Exceptions are ignored and fields stay set, so repeated calls are harmless.
     */
    @Override
    public void close() {
        try { if (ssl != null) ssl.close(); } catch (Exception ignored) {}
        try { if (raw != null) raw.close(); } catch (Exception ignored) {}
    }
}
