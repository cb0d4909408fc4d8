/*
 * Runs MainActivity as Unity would, through Headsets, and checks the messages Unity receives. It
 * covers classic and BLE headsets matched by white-list entries, the readings their packets
 * become, and lost links. It also covers the connection count, the permission, adapter and
 * location requests before connecting, and the back key and show. Each test keeps its activity so
 * @After can unbind the service and wait for the classic threads.
 */
package com.pelrinex.brainlinkunitylib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;

import app.log.GattUuids;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @After
    public void release() throws InterruptedException {
        // A test that failed before starting its activity has nothing to release.
        if (activity != null) {
            Headsets.release(activity);
        }
    }

    @Test
    public void classicHeadsetOnTheWhiteListConnectsAndItsReadingsReachUnity() throws Exception {
        // The device named Other is bonded too but matches no entry, so in the end only one socket
        // is expected.
        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro", "66:77:88:99:AA:BB", "Other");
        activity = Headsets.connect("BrainLink_Lite,BrainLink_Pro");

        OutputStream headset = Headsets.awaitLink(Headsets.ADDRESS);
        Headsets.awaitMessages(1);
        // The yes state comes first, before any packet is sent.
        assertEquals(Collections.singletonList("ThinkGearManager.ReceiveContentState(yes)"), Headsets.messages());
        headset.write(Headsets.brainWave(26, 53, 61));
        headset.flush();

        // One packet yields fifteen messages after the yes.
        Headsets.awaitMessages(16);
        // Band values 1 to 8, sent in slot order, reach Unity as Delta 1, Theta 2, LowAlpha 3,
        // HighAlpha 4, LowBeta 5, HighBeta 6, LowGamma 7, HighGamma 8. The tail's 40, 87, 3 and
        // last byte 5 come back as Ap4_0, BatteryCapacity, Hardwareversion4_0 and Grind4_0.
        assertEquals(Arrays.asList("ReceivePoorSignal(26)", "ReceiveAttention(53)", "ReceiveMeditation(61)",
                "ReceiveGrind4_0(5)", "ReceiveAp4_0(40)", "ReceiveBatteryCapacity(87)", "ReceiveDelta(1)",
                "ReceiveTheta(2)", "ReceiveLowGamma(7)", "ReceiveLowBeta(5)", "ReceiveLowAlpha(3)",
                "ReceiveHighGamma(8)", "ReceiveHighBeta(6)", "ReceiveHighAlpha(4)", "ReceiveHardwareversion4_0(3)"),
                Headsets.messages().subList(1, 16).stream().map(m -> m.substring("ThinkGearManager.".length())).toList());
        // Only the white-listed headset has a socket.
        assertEquals(Collections.singleton(Headsets.ADDRESS), app.bluetooth.BlueConnectManager.instance.socketMap.keySet());
    }

    @Test
    public void tenSignalZeroPacketsCloseTheClassicLink() throws Exception {
        // an unnamed bonded device beside it doesn't stop the scan
        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro", "66:77:88:99:AA:BB", null);
        // The wildcard entry must match the bonded headset's name, which contains it but does not
        // start with it.
        activity = Headsets.connect("Link_P***");

        OutputStream headset = Headsets.awaitLink(Headsets.ADDRESS);
        // Ten packets in a row with signal 0 are enough for the manager to close the link.
        for (int i = 0; i < 10; i++) {
            headset.write(Headsets.brainWave(0, 50, 50));
        }
        headset.flush();

        Headsets.await(() -> !Headsets.socket(Headsets.ADDRESS).isConnected());
        // The socket stays in socketMap after closing, so it can still be read here.
        assertFalse(Headsets.socket(Headsets.ADDRESS).isConnected());
    }

    @Test
    public void bleHeadsetMatchedByItsWhiteListEntryConnectsAndItsNotificationsReachUnity() {
        Headsets.bondedHeadsets("66:77:88:99:AA:BB", "Other");
        // The Lite*** entry matches BrainLink_Lite but not Other.
        activity = Headsets.connect("BrainLink_Pro,Lite***");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // An LE result from a device off the list must start no GATT connection.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -60, new byte[0]);
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());

        BluetoothGatt gatt = Headsets.connectBle(Headsets.ADDRESS, "BrainLink_Lite");
        // After discovery, the notification descriptor was written with the enable value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getService(GattUuids.serviceUuid)
                .getCharacteristic(GattUuids.characteristicUuid).getDescriptor(GattUuids.descriptorUuid).getValue());
        // raw(150) carries 150 across two bytes and arrives as one Rawdata message.
        Headsets.notify(gatt, Headsets.raw(150));
        assertEquals(Arrays.asList("ThinkGearManager.ReceiveContentState(yes)", "ThinkGearManager.ReceiveRawdata(150)"),
                Headsets.messages());
    }

    @Test
    public void aLostLinkSendsNoAndScanningResumes() {
        Headsets.bondedHeadsets("66:77:88:99:AA:BB", "Other");
        activity = Headsets.connect("BrainLink_Pro");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Headsets.connectBle(Headsets.ADDRESS, "BrainLink_Pro");
        // The BLE link fills the budget, so the LE scan has stopped.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // A disconnect from the headset's side sends no and registers the LE scan again.
        shadowOf(adapter.getRemoteDevice(Headsets.ADDRESS))
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("ThinkGearManager.ReceiveContentState(yes)", "ThinkGearManager.ReceiveContentState(no)"),
                Headsets.messages());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void aClassicHeadsetEndingItsStreamIsALostLink() throws Exception {
        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro");
        activity = Headsets.connect("BrainLink_Pro");

        // Closing the feeder ends the socket's input stream, which the manager treats as a lost
        // link.
        Headsets.awaitLink(Headsets.ADDRESS).close();
        Headsets.await(() -> Headsets.messages().contains("ThinkGearManager.ReceiveContentState(no)"));
        assertEquals(0, activity.getConnectSize());
    }

    @Test
    public void connectSizeIsZeroUntilBoundThenCountsTheConnectedHeadset() {
        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro");
        activity = Headsets.startActivity();
        // Before connectBluetooth the service isn't bound and the count is 0.
        assertEquals(0, activity.getConnectSize());

        activity.setWhiteList("BrainLink_Pro");
        activity.connectBluetooth();
        Headsets.awaitLink(Headsets.ADDRESS);
        assertEquals(1, activity.getConnectSize());
    }

    @Test
    public void whatIsMissingIsAskedForAndEachAnswerTriesAgain() {
        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro");
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION};
        // All three permissions are denied, and the adapter and both location providers are off,
        // so each step has something to ask for.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity = Headsets.startActivity();
        ShadowActivity shadow = shadowOf(activity);

        activity.setWhiteList("BrainLink_Pro");
        activity.connectBluetooth();
        // The first step asks for all three permissions at once, under code 4485.
        assertEquals(4485, shadow.getLastRequestedPermission().requestCode);
        assertEquals(new HashSet<>(Arrays.asList(permissions)), new HashSet<>(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Answering the permission request tries again and moves on to asking for the adapter to
        // be turned on.
        activity.onRequestPermissionsResult(4485, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(4483, request.requestCode);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the adapter now enabled, even result code 0 moves on to the location settings.
        activity.onActivityResult(4483, 0, null);
        request = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
        assertEquals(4484, request.requestCode);
        // Nothing is bound while a requirement is still missing.
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on, the last answer lets the connection go through to a link and the yes state.
        activity.onActivityResult(4484, 0, null);
        Headsets.awaitLink(Headsets.ADDRESS);
        Headsets.awaitMessages(1);
        assertEquals(Collections.singletonList("ThinkGearManager.ReceiveContentState(yes)"), Headsets.messages());
    }

    @Test
    public void backOnceShowsTheToastAndTwiceFinishes() {
        activity = Headsets.startActivity();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first back press only shows the toast; a second one right after finishes.
        assertEquals("再点击一次返回退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showStartsTheActivity() {
        activity = Headsets.startActivity();
        // show takes a context and starts MainActivity from it.
        MainActivity.show(activity);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
