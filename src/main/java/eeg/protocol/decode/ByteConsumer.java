package eeg.protocol.decode;

/**
 * Takes a byte stream one byte at a time.
 */
public interface ByteConsumer {
    /**
     * @return 1 when a packet was completed, -2 when one failed its check, 0 otherwise
     */
    int feedByte(byte inByte);
}
