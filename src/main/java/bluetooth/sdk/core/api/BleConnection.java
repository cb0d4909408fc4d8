/*
 * Implementers supply only disconnect, which BleManager does, so a false connection flagged for an
 * address runs that manager's full disconnect handling.
 */
package bluetooth.sdk.core.api;

/**
 * A BLE (GATT) link: a false connection disconnects that headset.
 */
public interface BleConnection extends eeg.protocol.core.connect.Connection {
    void disconnect(String address);

    @Override
    default void onStatus(String address) {
        disconnect(address);
    }
}
