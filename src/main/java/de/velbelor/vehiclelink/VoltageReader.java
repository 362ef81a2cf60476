/*
 * Reads a battery voltage in millivolts from the vehicle over TCP with HSFZ framing.
 * readKl30Millivolts tries each unit in TARGETS in turn, with a fresh socket per unit, and returns
 * the first value reported. tryTarget sends one request frame, answers gateway keepalives and
 * reads frames until a matching reply, timeout or error. hsfz and hsfzType build frames; the last
 * three helpers only format log text.
 */
package de.velbelor.vehiclelink;

import android.net.Network;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Liest die KL30-Spannung über ENET (HSFZ, Port 6801) per OBD Mode 01 / PID 0x42
 * (Steuermodul-Spannung). Mehrere Zieladressen werden nacheinander durchprobiert.
 */
final class VoltageReader {

    private static final int HSFZ_PORT = 6801;
    private static final int TESTER = 0xF4;
    private static final int[] TARGETS = {0x12, 0x10, 0x40, 0xDF};

    /**
     * When logSuccess is false every message from tryTarget, errors included, goes here and is
     * dropped.
     */
    private static final HuPacketProxy.Log NULL_LOG = new HuPacketProxy.Log() {
        @Override public void log(String message) {}
    };

    private VoltageReader() {
    }

    /**
     * @return Spannung in Millivolt oder -1 wenn keine ECU antwortet
     */
    static int readKl30Millivolts(Network network, InetAddress car, HuPacketProxy.Log log, boolean logSuccess) {
        // Later units are contacted only if all earlier ones return -1.
        for (int ecu : TARGETS) {
            int mv = tryTarget(network, car, ecu, logSuccess ? log : NULL_LOG);
            if (mv >= 0) return mv;
        }
        return -1;
    }

    private static int tryTarget(Network network, InetAddress car, int ecu, HuPacketProxy.Log log) {
        Socket s = null;
        try {
            s = network != null ? network.getSocketFactory().createSocket() : new Socket();
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress(car, HSFZ_PORT), 2500);
            s.setSoTimeout(2500);
            OutputStream out = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());
            // Quelle, Ziel, dann OBD Mode 01 mit PID 0x42
            out.write(hsfz(new byte[]{(byte) TESTER, (byte) ecu, 0x01, 0x42}));
            out.flush();

            // The deadline is checked only between frames; a blocking read ends the attempt after
            // the 2.5-second socket timeout via the catch block.
            long deadline = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < deadline) {
                int len = in.readInt();
                if (len < 0 || len > 0xFFFF) return -1;
                int type = in.readUnsignedShort();
                byte[] payload = new byte[len];
                in.readFully(payload);
                if (type == 0x0011) {
                    // Gateway: Keepalive
                    out.write(hsfzType(0x0012, new byte[]{0x00, (byte) TESTER}));
                    out.flush();
                    continue;
                }
                // Only data frames with source, target and at least one data byte are parsed.
                if (type == 0x0002 || type != 0x0001 || len < 3) continue;
                // Diagnosedaten: 1 Byte Quelle, 1 Byte Ziel, dann Antwortdaten
                byte[] uds = new byte[len - 2];
                System.arraycopy(payload, 2, uds, 0, uds.length);
                // Example: payload 12 F4 41 42 30 D4 gives uds 41 42 30 D4 and mv = 0x30D4 =
                // 12500, logged as 12.50 V.
                if (uds.length >= 4
                        && (uds[0] & 0xFF) == 0x41
                        && (uds[1] & 0xFF) == 0x42) {
                    int mv = ((uds[2] & 0xFF) << 8) | (uds[3] & 0xFF);
                    log.log("[SPANNUNG] ENET OBD PID42 von 0x" + hex(ecu)
                            + ": " + fmt(mv) + " V (roh " + bytesHex(uds) + ")");
                    return mv;
                }
                // A rejection or any other reply is logged and reading continues, so the unit can
                // still answer before the deadline.
                if (uds.length >= 1 && (uds[0] & 0xFF) == 0x7F) {
                    log.log("[SPANNUNG] 0x" + hex(ecu) + " lehnt ab (" + bytesHex(uds) + ")");
                    continue;
                }
                log.log("[SPANNUNG] 0x" + hex(ecu) + " Antwort: " + bytesHex(uds));
            }
            return -1;
        } catch (Exception e) {
            // Only failures at the first target are logged, so an unreachable vehicle gives one
            // line, not one per unit.
            if (ecu == TARGETS[0])
                log.log("[SPANNUNG] ENET-Leseversuch: " + e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : " " + e.getMessage()));
            return -1;
        } finally {
            if (s != null) try { s.close(); } catch (Exception ignored) {}
        }
    }

    private static byte[] hsfz(byte[] data) {
        return hsfzType(0x0001, data);
    }

    /**
     * Header: 4-byte big-endian payload length, then 2-byte big-endian type.
     */
    private static byte[] hsfzType(int type, byte[] data) {
        byte[] frame = new byte[6 + data.length];
        int len = data.length;
        frame[0] = (byte) (len >> 24);
        frame[1] = (byte) (len >> 16);
        frame[2] = (byte) (len >> 8);
        frame[3] = (byte) len;
        frame[4] = (byte) (type >> 8);
        frame[5] = (byte) type;
        System.arraycopy(data, 0, frame, 6, data.length);
        return frame;
    }

    private static String fmt(int mv) {
        // Truncates to hundredths: 12345 becomes "12.34".
        return (mv / 1000) + "." + String.format("%02d", (mv % 1000) / 10);
    }

    private static String hex(int b) {
        return String.format("%02X", b & 0xFF);
    }

    private static String bytesHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
}
