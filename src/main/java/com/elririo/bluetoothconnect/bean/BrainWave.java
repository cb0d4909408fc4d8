/*
 * Holds one set of fifteen int readings that BluetoothService receives in onBrainWavedata and
 * forwards, each as a decimal string, to Unity. The Parcelable methods let a reading cross
 * component boundaries. writeToParcel and the Parcel constructor must keep the same field order,
 * because a Parcel stores bare ints with no names.
 */
package com.elririo.bluetoothconnect.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class BrainWave implements Parcelable {
    /**
     * Fields are public and have no range checks, so any int is kept as given. A new instance has
     * all fifteen at 0.
     */
    public int signal;
    public int att;
    public int med;
    public int delta;
    public int theta;
    public int lowAlpha;
    public int highAlpha;
    public int lowBeta;
    public int highBeta;
    public int lowGamma;
    /**
     * BluetoothService sends this value under the Unity method name ReceiveHighGamma.
     */
    public int middleGamma;
    public int ap;
    public int batteryCapacity;
    public int hardwareversion;
    public int grind;


    /**
     * Lists every field in declaration order, for logging.
     */
    @Override
    public String toString() {
        return "BrainWave{" +
                "signal=" + signal +
                ", att=" + att +
                ", med=" + med +
                ", delta=" + delta +
                ", theta=" + theta +
                ", lowAlpha=" + lowAlpha +
                ", highAlpha=" + highAlpha +
                ", lowBeta=" + lowBeta +
                ", highBeta=" + highBeta +
                ", lowGamma=" + lowGamma +
                ", middleGamma=" + middleGamma +
                ", ap=" + ap +
                ", batteryCapacity=" + batteryCapacity +
                ", hardwareversion=" + hardwareversion +
                ", grind=" + grind +
                '}';
    }

    public BrainWave(){


    }


    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields as fifteen plain ints. A new field must be added here and in the Parcel
     * constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.signal);
        dest.writeInt(this.att);
        dest.writeInt(this.med);
        dest.writeInt(this.delta);
        dest.writeInt(this.theta);
        dest.writeInt(this.lowAlpha);
        dest.writeInt(this.highAlpha);
        dest.writeInt(this.lowBeta);
        dest.writeInt(this.highBeta);
        dest.writeInt(this.lowGamma);
        dest.writeInt(this.middleGamma);
        dest.writeInt(this.ap);
        dest.writeInt(this.batteryCapacity);
        dest.writeInt(this.hardwareversion);
        dest.writeInt(this.grind);
    }

    /**
     * Reads back in exactly the order writeToParcel wrote. Swapping two lines would silently swap
     * those values, and reading more or fewer ints shifts every field after it.
     */
    public BrainWave(Parcel in) {
        this.signal = in.readInt();
        this.att = in.readInt();
        this.med = in.readInt();
        this.delta = in.readInt();
        this.theta = in.readInt();
        this.lowAlpha = in.readInt();
        this.highAlpha = in.readInt();
        this.lowBeta = in.readInt();
        this.highBeta = in.readInt();
        this.lowGamma = in.readInt();
        this.middleGamma = in.readInt();
        this.ap = in.readInt();
        this.batteryCapacity = in.readInt();
        this.hardwareversion = in.readInt();
        this.grind = in.readInt();
    }

    /**
     * Android looks up this public static field to rebuild single instances and typed arrays from
     * a Parcel.
     */
    public static final Parcelable.Creator<BrainWave> CREATOR = new Parcelable.Creator<BrainWave>() {
        @Override
        public BrainWave createFromParcel(Parcel source) {
            return new BrainWave(source);
        }

        @Override
        public BrainWave[] newArray(int size) {
            return new BrainWave[size];
        }
    };
}
