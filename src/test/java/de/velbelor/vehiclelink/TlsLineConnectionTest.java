/*
 * Checks TlsLineConnection against local TLS servers that use the test key. Lines sent to an echo
 * server come back unchanged. A fallback host is used for one host name and remembered across
 * connection objects, while another host name gets no fallback. readLine splits on newline, drops
 * carriage returns and returns the unterminated last line before null.
 */
package de.velbelor.vehiclelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TlsLineConnectionTest {
    /**
     * Both listeners share this port and differ only by loopback address.
     */
    private static final int PORT = 7445;

    private static InetAddress local(String address) throws Exception {
        return InetAddress.getByName(address);
    }

    @Test
    public void linesGoToCloudAndBack() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn(local("127.0.0.1"), PORT);
             TlsLineConnection connection = new TlsLineConnection()) {
            connection.connect(null, "cloud.example", PORT);
            connection.sendLine("HALLO 1");
            assertEquals("HALLO 1", connection.readLine());
        }
    }

    @Test
    public void fallbackHostIsRememberedAndTriedFirst() throws Exception {
        // Only the second loopback address listens, so the first connect must reach it through the
        // fallback.
        try (CloudStandIn fallback = new CloudStandIn(local("127.0.0.2"), PORT)) {
            try (TlsLineConnection connection = new TlsLineConnection()) {
                connection.connect(null, "cloud.example", PORT);
                connection.sendLine("x");
                assertEquals("x", connection.readLine());
            }
            // The primary listener is up now, yet the new connection goes to the fallback. The
            // counts are 0 there and 2 on the fallback, one per connect, so the choice outlives
            // the first connection object.
            try (CloudStandIn cloud = new CloudStandIn(local("127.0.0.1"), PORT);
                 TlsLineConnection connection = new TlsLineConnection()) {
                connection.connect(null, "cloud.example", PORT);
                assertEquals(0, cloud.accepted.get());
                assertEquals(2, fallback.accepted.get());
            }
        }
    }

    @Test
    public void otherHostIsTriedOnce() throws Exception {
        try (CloudStandIn fallback = new CloudStandIn(local("127.0.0.2"), PORT);
             TlsLineConnection connection = new TlsLineConnection()) {
            // The other host name fails with ConnectException, and the fallback listener sees no
            // connection.
            assertThrows(ConnectException.class, () -> connection.connect(null, "upload.example", PORT));
            assertEquals(0, fallback.accepted.get());
        }
    }

    @Test
    public void readLineDropsCrAndEndsWithLastLine() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 suffices for the single
        // connection.
        try (ServerSocket server = UploadStandIn.tls().getServerSocketFactory().createServerSocket(0, 1, local("127.0.0.1"));
             TlsLineConnection connection = new TlsLineConnection()) {
            new Thread(() -> {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    // a\r\n gives a. b\r\rc\n gives bc, because each carriage return is dropped
                    // wherever it stands. letzte has no newline and is returned when the socket
                    // closes.
                    out.write("a\r\nb\r\rc\nletzte".getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) { }
            }).start();
            connection.connect(null, "localhost", server.getLocalPort());
            assertEquals("a", connection.readLine());
            assertEquals("bc", connection.readLine());
            assertEquals("letzte", connection.readLine());
            // Once the stream has ended, readLine returns null.
            assertNull(connection.readLine());
        }
    }
}
