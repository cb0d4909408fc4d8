/*
 * Pairs a BluetoothDevice with an rssi value, raw scan record bytes and the isBleConnect flag, and
 * carries them across a Parcel. BluetoothService receives instances in its connection callbacks.
 * It compares getAddress with the address it saved on the last successful connection. The Parcel
 * constructor and writeToParcel share one field order: device, rssi, scanRecord, then the flag as
 * a byte.
 */
package com.elririo.bluetoothconnect.classic.bean;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class BlueConnectDevice implements Parcelable {



    public int rssi;


    public byte[] scanRecord;


    public BluetoothDevice device;


    public boolean isBleConnect;

    /**
     * Uses rssi 0 and a null scan record, for a device known only by its BluetoothDevice.
     */
    public BlueConnectDevice(BluetoothDevice device) {
        this(device, 0, null);
    }

    public BlueConnectDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {

        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /**
     * Returns an empty string when no device is set.
     */
    public String getAddress() {
        return device != null ? device.getAddress() : "";
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        // A null or empty name is replaced by the literal text NULL, so a caller gets a non-empty
        // string.
        String name = device.getName();
        return  TextUtils.isEmpty(name)?"NULL":name;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }


    @Override
    public String toString() {
        // Includes only the MAC address, after a leading comma and space.
        String s="";
        s+= ", mac = " + device.getAddress();
        return s;
    }

    public BlueConnectDevice(Parcel in) {
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.rssi = in.readInt();
        // Parcel turns a scan record that was written as null back into null here.
        this.scanRecord = in.createByteArray();
        this.isBleConnect = in.readByte() != 0;
    }

    public static final Creator<BlueConnectDevice> CREATOR = new Creator<BlueConnectDevice>() {
        @Override
        public BlueConnectDevice createFromParcel(Parcel source) {
            return new BlueConnectDevice(source);
        }

        @Override
        public BlueConnectDevice[] newArray(int size) {
            return new BlueConnectDevice[size];
        }
    };

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.device, flags);
        dest.writeInt(this.rssi);
        dest.writeByteArray(this.scanRecord);
        // Stored as 1 or 0 because the reader treats any non-zero byte as true.
        dest.writeByte(this.isBleConnect ? (byte) 1 : (byte) 0);
    }
}
