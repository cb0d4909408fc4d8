/*
 * Builds headset packets and plays the headset's side on Robolectric's shadow Bluetooth, for
 * classic sockets and BLE GATT links. Tests call bondedHeadsets first, then start the activity and
 * push bytes through awaitLink's stream or notify. They read what Unity got with messages. await
 * idles the main looper while polling, so that results the classic threads post there get handled.
 * release ends each test.
 */
package com.pelrinex.brainlinkunitylib;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.ServiceConnection;
import android.location.LocationManager;

import app.bluetooth.BlueConnectManager;
import app.log.GattUuids;

import com.elririo.bluetoothconnect.LinkManager;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests and the start: packets as a headset sends them, a headset on an enabled
 * adapter, the plug-in's activity as Unity starts it, and the messages that Unity got.
 */
public final class Headsets {

    public static final String ADDRESS = "00:11:22:33:44:55";

    /** A 32-byte brainwave packet (bands 1 to 8) with its check byte and extra fields 06, 07, 08. */
    public static byte[] brainWave(int signal, int att, int med) {
        // Payload: 0x02 and the signal, then 0x83 with length 24, then eight three-byte band slots
        // at index 4 to 27, then 0x04 with attention and 0x05 with meditation.
        int[] payload = new int[32];
        payload[0] = 0x02;
        payload[1] = signal;
        payload[2] = 0x83;
        payload[3] = 24;
        for (int band = 0; band < 8; band++) {
            // Index 6 + 3 × band is the third byte of each slot, so slot n holds only n + 1: band
            // 0 sets index 6 to 1, band 7 sets index 27 to 8.
            payload[6 + band * 3] = band + 1;
        }
        payload[28] = 0x04;
        payload[29] = att;
        payload[30] = 0x05;
        payload[31] = med;
        // The check byte covers only the payload; the extra fields follow it and are not counted
        // by the length byte.
        return packet(payload, new int[]{checkByte(payload), 0x06, 40, 0x07, 87, 0x08, 3, 5});
    }

    public static byte[] raw(int value) {
        // The value goes high byte first, with only its low 16 bits kept; raw(150) gives AA AA 04
        // 80 02 00 96 E7.
        int[] payload = {0x80, 0x02, (value >> 8) & 0xFF, value & 0xFF};
        return packet(payload, new int[]{checkByte(payload)});
    }

    public static byte[] gravity(int x, int y, int z) {
        // Each axis goes as two bytes, high first, so negatives travel as 16-bit two's complement:
        // -200 becomes FF 38. A second check, the XOR of all payload bytes, follows the sum check.
        int[] payload = {0x03, (x >> 8) & 0xFF, x & 0xFF, (y >> 8) & 0xFF, y & 0xFF, (z >> 8) & 0xFF, z & 0xFF};
        int xor = 0;
        for (int b : payload) {
            xor ^= b;
        }
        return packet(payload, new int[]{checkByte(payload), xor});
    }

    /**
     * Sums the payload and inverts the low byte: for 80 02 00 96 the sum is 280 (0x118), whose low
     * byte 0x18 inverts to 0xE7.
     */
    private static int checkByte(int[] payload) {
        int sum = 0;
        for (int b : payload) {
            sum += b;
        }
        return ~sum & 0xFF;
    }

    /**
     * Frames AA AA, the payload length, the payload and the tail; the byte casts keep only the low
     * 8 bits of each value.
     */
    private static byte[] packet(int[] payload, int[] tail) {
        byte[] bytes = new byte[3 + payload.length + tail.length];
        bytes[0] = (byte) 0xAA;
        bytes[1] = (byte) 0xAA;
        bytes[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            bytes[3 + i] = (byte) payload[i];
        }
        for (int i = 0; i < tail.length; i++) {
            bytes[3 + payload.length + i] = (byte) tail[i];
        }
        return bytes;
    }

    /** Bytes from hex text such as "AA AA 04". */
    public static byte[] hex(String text) {
        // Splits on any whitespace after trimming; a blank line leaves one empty token, and
        // parseInt throws on it.
        String[] parts = text.trim().split("\\s+");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /**
     * Permissions granted, location on, the adapter enabled and holding the given headsets as
     * bonded devices.
     */
    public static void bondedHeadsets(String... addressesAndNames) {
        Context context = RuntimeEnvironment.getApplication();
        // Grants the scan, connect and fine-location permissions and turns GPS on, so
        // MainActivity's checks before connecting pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Arguments come as address and name pairs; an odd count overruns the array. The set
        // replaces any devices bonded before, so calling with no arguments leaves none; a null
        // name is allowed.
        HashSet<BluetoothDevice> bonded = new HashSet<>();
        for (int i = 0; i < addressesAndNames.length; i += 2) {
            BluetoothDevice device = adapter.getRemoteDevice(addressesAndNames[i]);
            shadowOf(device).setName(addressesAndNames[i + 1]);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /**
     * Answers the LE scan with a headset of that name and plays its side of the GATT connection:
     * connected, then its service discovered 500 ms later. Returns the link.
     */
    public static BluetoothGatt connectBle(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Relies on a single registered LE scan callback; the code under test must then open a
        // GATT link to the device, taken as the first.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(GattUuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(GattUuids.characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuids.descriptorUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service, its notify characteristic and descriptor use GattUuids, so discovery finds
        // the ones the code under test looks up.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Runs the main looper 500 ms ahead so the delayed service discovery happens before
        // returning.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        return gatt;
    }

    /** A notification from the BLE headset carrying the bytes. */
    public static void notify(BluetoothGatt gatt, byte[] bytes) {
        // The characteristic comes from the discovered service, so the gatt should be one returned
        // by connectBle.
        BluetoothGattCharacteristic characteristic = gatt.getService(GattUuids.serviceUuid).getCharacteristic(GattUuids.characteristicUuid);
        characteristic.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    public static MainActivity startActivity() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Unity's part of a scan by a local white list: the list, connectBluetooth, and the binding run. */
    public static MainActivity connect(String whiteList) {
        MainActivity activity = startActivity();
        activity.setWhiteList(whiteList);
        activity.connectBluetooth();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** What the headset at the address reads, once its classic link is up. */
    public static OutputStream awaitLink(String address) {
        // The socket shows up in the classic manager's socketMap once linked; the null check
        // covers waiting before LinkManager exists.
        await(() -> LinkManager.getInstance() != null && LinkManager.getInstance().mBlueManager.socketMap.containsKey(address));
        ShadowBluetoothSocket socket = shadowOf(socket(address));
        // Bytes written to the feeder are what the manager reads from the socket; closing it ends
        // that stream, which tests use as a lost link.
        return socket.getInputStreamFeeder();
    }

    public static BluetoothSocket socket(String address) {
        return LinkManager.getInstance().mBlueManager.socketMap.get(address);
    }

    /** Each message Unity got so far, as "object.method(text)". */
    public static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Messages are what was logged under UnityPlayer.TAG, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static void awaitMessages(int count) {
        await(() -> messages().size() >= count);
    }

    /** Waits for the condition, running what the main looper has due meanwhile. */
    public static void await(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 s, idling the main looper before each check; a timeout
        // fails with the messages so far.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; Unity got " + messages());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Unbinds the service as the system does when the game closes, so that the service's
     * onDestroy releases LinkManager and both managers (without an activity, as an SDK user
     * does, LinkManager.onDestroy), and waits for the classic reading threads to end.
     */
    public static void release(MainActivity activity) throws InterruptedException {
        LinkManager link = LinkManager.getInstance();
        if (link == null) {
            return;
        }
        // The classic manager is kept before teardown, since the singleton is gone afterwards.
        BlueConnectManager classic = link.mBlueManager;
        if (activity == null) {
            link.onDestroy();
        } else {
            // A copy of the bound connections is iterated because unbinding removes entries from
            // the shadow's list.
            for (ServiceConnection connection : new ArrayList<>(shadowOf(activity.getApplication()).getBoundServiceConnections())) {
                activity.unbindService(connection);
            }
            shadowOf(getMainLooper()).idle();
        }
        // Waits up to 10 s; the result is not checked, so threads still running then do not fail
        // the test.
        classic.executor.awaitTermination(10, TimeUnit.SECONDS);
    }

    private Headsets() {
    }
}
