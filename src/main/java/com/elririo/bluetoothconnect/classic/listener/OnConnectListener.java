/*
 * BleManager calls these from scan, GATT and main-looper threads: onConnectStart just before
 * connectGatt, then success, failure or loss. A failure or loss may carry a null device when no
 * connected entry existed.
 */
package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

/**
 * Connection progress of one headset, on either transport.
 */
public interface OnConnectListener {
    void onConnectStart(BlueConnectDevice device);

    void onConnectting(BlueConnectDevice device);

    void onConnectSuccess(BlueConnectDevice device);

    void onConnectFailed(BlueConnectDevice device);

    void onConnectionLost(BlueConnectDevice device);

    void onError(Exception e);
}
