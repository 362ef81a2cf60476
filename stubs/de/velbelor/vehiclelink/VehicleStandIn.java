package de.velbelor.vehiclelink;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Stand-in for the vehicle side, a device that is not rebuilt: on the given address the DCAN
 * adapter (port 23, accepts and closes) and the HSFZ gateway (port 6801), which answers OBD PID
 * 0x42 with the given millivolts for the answering ECUs and refuses for all others.
 */
final class VehicleStandIn implements Closeable {
    private final ServerSocket adapter;
    private final ServerSocket gateway;
    private final int millivolts;
    private final int[] answeringEcus;

    VehicleStandIn(InetAddress address, int millivolts, int... answeringEcus) throws IOException {
        this.millivolts = millivolts;
        this.answeringEcus = answeringEcus;
        adapter = new ServerSocket(23, 50, address);
        gateway = new ServerSocket(6801, 50, address);
        accept(adapter, false);
        accept(gateway, true);
    }

    private void accept(ServerSocket server, boolean hsfz) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    if (hsfz) new Thread(() -> serve(socket)).start();
                    else socket.close();
                } catch (IOException ignored) { }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int len = in.readInt();
                int type = in.readUnsignedShort();
                byte[] payload = new byte[len];
                in.readFully(payload);
                // Each frame except a request for service 0x01 PID 0x42 is read in full and then
                // dropped with no reply, while ECUs following the OBD standard also answer the
                // other PIDs they support.
                if (type != 0x0001 || len < 4 || payload[2] != 0x01 || payload[3] != 0x42) continue;
                int tester = payload[0] & 0xFF;
                int ecu = payload[1] & 0xFF;
                boolean answers = Arrays.stream(answeringEcus).anyMatch(e -> e == ecu);
                byte[] reply = answers
                        ? new byte[]{(byte) ecu, (byte) tester, 0x41, 0x42, (byte) (millivolts >> 8), (byte) millivolts}
                        : new byte[]{(byte) ecu, (byte) tester, 0x7F, 0x01, 0x11};
                out.write(new byte[]{0, 0, 0, (byte) reply.length, 0x00, 0x01});
                out.write(reply);
                out.flush();
            }
        } catch (IOException ignored) {
            // The tester closed the connection.
        }
    }

    @Override
    public void close() throws IOException {
        adapter.close();
        gateway.close();
    }
}
