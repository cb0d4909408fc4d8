/*
 * Fixed UUIDs parsed once when the class loads. BleManager looks up the service, then the
 * characteristic inside it, then the descriptor it writes to turn notifications on.
 */
package app.log;

import java.util.UUID;

/**
 * The headset's GATT service, its data characteristic, and the client characteristic
 * configuration descriptor that turns its notifications on.
 */
public class GattUuids {
    public static final UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID characteristicUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
