package de.velbelor.vehiclelink;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plain stand-in for the cloud, a server that is not rebuilt: TLS with the test key on the given
 * address and port, answering each line it reads with the same line. It speaks no protocol of its own.
 */
final class CloudStandIn implements Closeable {
    final AtomicInteger accepted = new AtomicInteger();
    private final ServerSocket server;

    CloudStandIn(InetAddress address, int port) throws Exception {
        server = UploadStandIn.tls().getServerSocketFactory().createServerSocket(port, 50, address);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    accepted.incrementAndGet();
                    new Thread(() -> echo(socket)).start();
                } catch (IOException ignored) { }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void echo(Socket socket) {
        // Copying the bytes as they come answers every line with the same line.
        try (Socket s = socket) {
            s.getInputStream().transferTo(s.getOutputStream());
        } catch (IOException ignored) { }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
