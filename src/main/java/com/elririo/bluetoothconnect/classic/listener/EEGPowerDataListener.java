/*
 * The parser calls these with each decoded result. Every call carries the address, so one listener
 * can serve several connected headsets at once.
 */
package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;

/**
 * Readings decoded from one headset, keyed by its MAC address.
 */
public interface EEGPowerDataListener {
    void onBrainWavedata(String macAddress, BrainWave brainWave);

    void onRawData(String macAddress, int rawDataValue);

    void onGravity(String macAddress, Gravity gravity);
}
