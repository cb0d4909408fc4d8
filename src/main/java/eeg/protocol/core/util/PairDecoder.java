/*
 * Only the first length bytes are summed, so length must not exceed payload.length.
 */
package eeg.protocol.core.util;

/**
 * Check bytes of a gravity packet, which carries two after its payload.
 */
public class PairDecoder {
    /**
     * @return [0] the inverted low byte of the payload's sum, [1] the XOR of the payload's bytes
     */
    public static int[] computeChecksum(byte[] payload, int length) {
        int sum = 0;
        int xor = 0;
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF reads each byte as unsigned, so a byte 0xFF adds 255 rather than
            // -1.
            sum += payload[i] & 0xFF;
            xor ^= payload[i] & 0xFF;
        }
        // Example: payload {0x01, 0x02} gives a sum of 3, so the first value is 0xFC, and an XOR
        // of 3.
        return new int[]{(~sum) & 0xFF, xor};
    }
}
