/*
 * Writes each bean to a Parcel and reads it back through its CREATOR, checking that every field
 * survives in its own place. BrainWave is filled by reflection and compared by toString; Gravity
 * and BlueConnectDevice are checked field by field.
 */
package com.elririo.bluetoothconnect.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.Parcel;
import android.os.Parcelable;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * Writes with flags 0, then rewinds to position 0 so createFromParcel reads from the start;
     * without the rewind the read would begin after the written data.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void beansComeBackWholeFromAParcel() throws Exception {
        BrainWave wave = new BrainWave();
        int value = 1;
        // each of the fifteen fields its own value, so that a swap in the parcel's order shows
        for (Field field : BrainWave.class.getDeclaredFields()) {
            // Only instance int fields get values; static ones belong to no single bean and are
            // skipped.
            if (field.getType() == int.class && !Modifier.isStatic(field.getModifiers())) {
                field.setInt(wave, value++);
            }
        }
        // The check holds only as far as toString shows every field's value.
        assertEquals(wave.toString(), roundTrip(wave, BrainWave.CREATOR).toString());

        Gravity gravity = new Gravity();
        // A negative X checks that the sign survives the round trip.
        gravity.X = -200;
        gravity.Y = 100;
        gravity.Z = 1000;
        Gravity gravityBack = roundTrip(gravity, Gravity.CREATOR);
        assertEquals(-200, gravityBack.X);
        assertEquals(100, gravityBack.Y);
        assertEquals(1000, gravityBack.Z);

        BlueConnectDevice device = new BlueConnectDevice(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), -60, new byte[]{1, 2});
        // The flag is set after construction, so the parcel must carry it besides the device, RSSI
        // and scan record.
        device.isBleConnect = true;
        BlueConnectDevice deviceBack = roundTrip(device, BlueConnectDevice.CREATOR);
        assertEquals("00:11:22:33:44:55", deviceBack.getAddress());
        assertEquals(-60, deviceBack.getRssi());
        assertArrayEquals(new byte[]{1, 2}, deviceBack.getScanRecord());
        assertTrue(deviceBack.isBleConnect);
    }
}
