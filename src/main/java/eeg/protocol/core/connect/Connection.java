package eeg.protocol.core.connect;

/**
 * The link that a BrainWavePacketParser reads from.
 */
public interface Connection {
    /**
     * Called when the headset's stream looks like a false connection.
     *
     * @param macAddress the address the parser was built for
     */
    void onStatus(String macAddress);
}
