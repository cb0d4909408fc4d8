/*
 * Connects through Headsets.connect and writes every hex line into the link's feeder. It waits for
 * 36 messages before printing them and releasing. Nothing is asserted, so a short file shows up as
 * a timeout in awaitMessages.
 */
package com.pelrinex.brainlinkunitylib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start (README): Unity's part and no more. A bonded classic headset, the stand-in in
 * stubs/, sends the packets of stubs/headset.hex; each message that Unity's ThinkGearManager gets
 * is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadsetExample {

    @Test
    public void run() throws Exception {
        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro");
        MainActivity activity = Headsets.connect("BrainLink_Lite,BrainLink_Pro");

        OutputStream headset = Headsets.awaitLink(Headsets.ADDRESS);
        for (String line : Files.readAllLines(Paths.get("stubs/headset.hex"))) {
            // Lines starting with # are comments in the file; every other line must hold hex
            // bytes, since hex throws on a blank one.
            if (!line.startsWith("#")) {
                headset.write(Headsets.hex(line));
            }
        }
        headset.flush();

        // yes, 15 readings, 2 raw values, 3 gravity axes, 15 readings
        Headsets.awaitMessages(36);
        List<String> messages = Headsets.messages();
        for (String message : messages) {
            System.out.println(message);
        }
        Headsets.release(activity);
    }
}
