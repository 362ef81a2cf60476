/*
 * Checks readKl30Millivolts against a local VehicleStandIn that answers for one ECU address. The
 * reading comes back in millivolts, and ECUs that refuse are logged before the next one is tried.
 * An unreachable gateway gives -1 with a single log line, and with logSuccess false nothing is
 * logged.
 */
package de.velbelor.vehiclelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoltageReaderTest {
    private final List<String> lines = new ArrayList<>();
    /**
     * Collects the log lines in order so the tests can compare them exactly.
     */
    private final HuPacketProxy.Log log = lines::add;

    private int read(String car, boolean logSuccess) throws Exception {
        return VoltageReader.readKl30Millivolts(ShadowNetwork.newInstance(7), InetAddress.getByName(car), log, logSuccess);
    }

    @Test
    public void readsKl30FromFirstEcu() throws Exception {
        try (VehicleStandIn vehicle = new VehicleStandIn(InetAddress.getByName("127.0.0.1"), 12640, 0x12)) {
            // The returned 12640 mV appears as 12.64 V in the single log line.
            assertEquals(12640, read("127.0.0.1", true));
        }
        assertEquals(List.of("[SPANNUNG] ENET OBD PID42 von 0x12: 12.64 V (roh 41423160)"), lines);
    }

    @Test
    public void triesFurtherEcusAfterRefusals() throws Exception {
        try (VehicleStandIn vehicle = new VehicleStandIn(InetAddress.getByName("127.0.0.1"), 11985, 0x40)) {
            assertEquals(11985, read("127.0.0.1", true));
        }
        // 0x12 and 0x10 refuse before 0x40 answers, so the reader walks several ECU addresses
        // until one gives a value.
        assertTrue(lines.contains("[SPANNUNG] 0x12 lehnt ab (7F0111)"));
        assertTrue(lines.contains("[SPANNUNG] 0x10 lehnt ab (7F0111)"));
        // 11985 mV is shown as 11.98 V, and the success line comes after all refusals.
        assertEquals("[SPANNUNG] ENET OBD PID42 von 0x40: 11.98 V (roh 41422ED1)", lines.get(lines.size() - 1));
    }

    @Test
    public void noGatewayGivesMinusOneAndOneLine() throws Exception {
        // Nothing listens at this address, so the connection fails. Exactly one line is logged
        // even though logSuccess is true.
        assertEquals(-1, read("127.0.0.9", true));
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("[SPANNUNG] ENET-Leseversuch: ConnectException"));
    }

    @Test
    public void withoutLogSuccessNothingIsLogged() throws Exception {
        try (VehicleStandIn vehicle = new VehicleStandIn(InetAddress.getByName("127.0.0.1"), 12640, 0x10)) {
            assertEquals(12640, read("127.0.0.1", false));
        }
        // Even a successful read leaves the log empty when logSuccess is false.
        assertEquals(List.of(), lines);
    }
}
