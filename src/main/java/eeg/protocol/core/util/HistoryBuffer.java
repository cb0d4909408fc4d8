/*
 * Two parallel ten-slot arrays that share one index and hold recent attention and meditation
 * values.
 */
package eeg.protocol.core.util;

/**
 * The last ten attention and meditation values of signal-0 packets, for false-connection detection.
 */
public class HistoryBuffer {
    public int[] attValues = new int[10];
    public int[] medValues = new int[10];
    public int bufferIndex;
}
