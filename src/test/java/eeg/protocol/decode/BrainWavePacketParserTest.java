/*
 * Feeds hand-built packets from the Headsets helpers byte by byte into one BrainWavePacketParser
 * for the device "AA:BB", and checks what reaches its two outlets: an EEGPowerDataListener and a
 * false-link callback. Both outlets append to lists, which the tests then compare. JUnit builds a
 * new instance for each test, so the parser state and the lists always start empty.
 */
package eeg.protocol.decode;

import static com.pelrinex.brainlinkunitylib.Headsets.brainWave;
import static com.pelrinex.brainlinkunitylib.Headsets.gravity;
import static com.pelrinex.brainlinkunitylib.Headsets.raw;
import static org.junit.Assert.assertEquals;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrainWavePacketParserTest {

    /**
     * Each listener call is appended as one line of text in call order, so an assert checks both
     * what was reported and in which order.
     */
    private final List<String> readings = new ArrayList<>();
    private final List<String> falseLinks = new ArrayList<>();

    /**
     * The parser gets the listener, the false-link callback and the address it passes back as the
     * mac in every report.
     */
    private final BrainWavePacketParser parser = new BrainWavePacketParser(new EEGPowerDataListener() {
        @Override
        public void onBrainWavedata(String mac, BrainWave wave) {
            readings.add(mac + " " + wave);
        }

        @Override
        public void onRawData(String mac, int raw) {
            readings.add(mac + " raw " + raw);
        }

        @Override
        public void onGravity(String mac, Gravity gravity) {
            readings.add(mac + " gravity " + gravity.X + " " + gravity.Y + " " + gravity.Z);
        }
    }, falseLinks::add, "AA:BB");

    /**
     * Bytes go in one at a time with no break between packets, so the parser has to find where
     * each packet starts and ends on its own.
     */
    private void feed(byte[]... packets) {
        for (byte[] packet : packets) {
            for (byte b : packet) {
                parser.feedByte(b);
            }
        }
    }

    @Test
    public void eachKindOfPacketGivesItsReadings() {
        feed(brainWave(26, 53, 61), raw(-230), gravity(100, -200, 1000));

        // Only signal, attention and meditation come from the test. The expected gravity line puts
        // -200 before 100, so the reported X is the helper's second argument and Y is its first.
        assertEquals(Arrays.asList(
                "AA:BB BrainWave{signal=26, att=53, med=61, delta=1, theta=2, lowAlpha=3, highAlpha=4, lowBeta=5,"
                        + " highBeta=6, lowGamma=7, middleGamma=8, ap=40, batteryCapacity=87, hardwareversion=3, grind=5}",
                "AA:BB raw -230",
                "AA:BB gravity -200 100 1000"), readings);
    }

    @Test
    public void theExtraFieldsAfterTheCheckByteAreOptional() {
        // each shortened packet is followed directly by the next one
        feed(Arrays.copyOf(brainWave(26, 53, 61), 40), Arrays.copyOf(brainWave(26, 53, 61), 36), raw(8));

        // Both shortened packets still report, with any missing extra field read as 0. At 36 bytes
        // the packet ends just after the check byte at index 35, so all four extras are 0. At 40
        // bytes ap=40 and batteryCapacity=87 survive, but hardwareversion and grind do not.
        assertEquals(3, readings.size());
        assertEquals(true, readings.get(0).contains("ap=40, batteryCapacity=87, hardwareversion=0, grind=0"));
        assertEquals(true, readings.get(1).contains("ap=0, batteryCapacity=0, hardwareversion=0, grind=0"));
        assertEquals("AA:BB raw 8", readings.get(2));
    }

    @Test
    public void aPacketWhoseCheckBytesAreWrongGivesNothing() {
        byte[] brainWave = brainWave(26, 53, 61);
        // Indexes 35, 7 and 11 are the check bytes of the brain-wave, raw and gravity packets.
        // Adding one to each makes it disagree with its payload.
        brainWave[35]++;
        byte[] raw = raw(150);
        raw[7]++;
        byte[] gravity = gravity(1, 2, 3);
        gravity[11]++;
        feed(brainWave, raw, gravity);
        assertEquals(0, readings.size());

        // A good packet right after three rejected ones is still read, so a failed check does not
        // leave the parser out of step with the stream.
        feed(raw(150));
        assertEquals(Arrays.asList("AA:BB raw 150"), readings);
    }

    @Test
    public void tenSignalZeroPacketsWithoutBothValuesChangingAreAFalseLink() {
        for (int i = 0; i < 9; i++) {
            feed(brainWave(0, 50, 50));
        }
        // a signal starts the count again
        feed(brainWave(26, 50, 50));
        for (int i = 0; i < 9; i++) {
            feed(brainWave(0, 50, 50));
        }
        // so do attention and meditation both changing, but not one of them alone
        feed(brainWave(0, 60, 60));
        // Only attention changes here, so the count is not started again. Nine of these after the
        // restart leave the next signal-zero packet as the one that reports.
        for (int i = 0; i < 9; i++) {
            feed(brainWave(0, 60 + i, 60));
        }
        assertEquals(0, falseLinks.size());

        feed(brainWave(0, 69, 60));
        // The false link is reported once, with the parser's address.
        assertEquals(Arrays.asList("AA:BB"), falseLinks);
    }
}
