package de.velbelor.vehiclelink;

/** Protokoll-Schnittstelle für Meldungen der Fahrzeugzugriffe. */
final class HuPacketProxy {
    private HuPacketProxy() { }

    interface Log {
        void log(String message);
    }
}
