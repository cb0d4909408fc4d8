package com.pelrinex.brainlinkunitylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @After
    public void release() throws InterruptedException {
        if (activity != null) {
            Headsets.release(activity);
        }
    }

    @Test
    public void classicHeadsetOnTheWhiteListConnectsAndItsReadingsReachUnity() throws Exception {
        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro", "66:77:88:99:AA:BB", "Other");
        activity = Headsets.connect("BrainLink_Lite,BrainLink_Pro");

        OutputStream headset = Headsets.awaitLink(Headsets.ADDRESS);
        Headsets.awaitMessages(1);
        assertEquals(Collections.singletonList("ThinkGearManager.ReceiveContentState(yes)"), Headsets.messages());
        headset.write(Headsets.brainWave(26, 53, 61));
        headset.flush();

        Headsets.awaitMessages(16);
        assertEquals(Arrays.asList("ReceivePoorSignal(26)", "ReceiveAttention(53)", "ReceiveMeditation(61)",
                "ReceiveGrind4_0(5)", "ReceiveAp4_0(40)", "ReceiveBatteryCapacity(87)", "ReceiveDelta(1)",
                "ReceiveTheta(2)", "ReceiveLowGamma(7)", "ReceiveLowBeta(5)", "ReceiveLowAlpha(3)",
                "ReceiveHighGamma(8)", "ReceiveHighBeta(6)", "ReceiveHighAlpha(4)", "ReceiveHardwareversion4_0(3)"),
                Headsets.messages().subList(1, 16).stream().map(m -> m.substring("ThinkGearManager.".length())).toList());
        assertEquals(Collections.singleton(Headsets.ADDRESS), app.bluetooth.BlueConnectManager.instance.socketMap.keySet());
    }

    @Test
    public void tenSignalZeroPacketsCloseTheClassicLink() throws Exception {
        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro");
        activity = Headsets.connect("Link_P***");

        OutputStream headset = Headsets.awaitLink(Headsets.ADDRESS);
        for (int i = 0; i < 10; i++) {
            headset.write(Headsets.brainWave(0, 50, 50));
        }
        headset.flush();

        Headsets.await(() -> !Headsets.socket(Headsets.ADDRESS).isConnected());
        assertFalse(Headsets.socket(Headsets.ADDRESS).isConnected());
    }
}
