/*
 * Holds three int axis values, X, Y and Z, that BluetoothService forwards to Unity from onGravity,
 * and lets them travel in a Parcel.
 */
package com.elririo.bluetoothconnect.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Gravity implements Parcelable {

    public int X;
    public int Y;
    public int Z;

    public Gravity(){

    }
    /**
     * Reads X, Y and Z in the same order writeToParcel writes them, so both must change together.
     */
    public Gravity(Parcel in) {
        this.X = in.readInt();
        this.Y = in.readInt();
        this.Z = in.readInt();
    }

    public static final Creator<Gravity> CREATOR = new Creator<Gravity>() {
        @Override
        public Gravity createFromParcel(Parcel source) {
            return new Gravity(source);
        }

        @Override
        public Gravity[] newArray(int size) {
            return new Gravity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.X);
        dest.writeInt(this.Y);
        dest.writeInt(this.Z);
    }

}
