/*
 * Implementers supply only closeDevice; the default onStatus passes the parser's address straight
 * to it and does nothing else.
 */
package app.connection;

/**
 * A classic (SPP) link: a false connection closes that headset's socket.
 */
public interface ClassicConnection extends eeg.protocol.core.connect.Connection {
    void closeDevice(String mac);

    @Override
    default void onStatus(String mac) {
        closeDevice(mac);
    }
}
