/*
 * Drives LinkManager, which runs a classic manager (mBlueManager) and an LE scan under one
 * connection budget, against Robolectric's shadow adapter. Each test builds the singleton through
 * start, then plays the headset's side with Headsets. It checks LE scan callbacks, GATT attempts,
 * classic sockets and getConnectSize. The @After step tears the singleton down, so the next test's
 * init begins with no LinkManager.
 */
package com.elririo.bluetoothconnect;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import app.log.LogUtil;

import com.pelrinex.brainlinkunitylib.Headsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LinkManagerTest {

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @After
    public void release() throws InterruptedException {
        // No activity is bound in these tests, so release calls LinkManager.onDestroy directly; it
        // returns at once when no instance exists.
        Headsets.release(null);
    }

    /**
     * Sets the white list and connect type, then starts scanning. init hands back the singleton,
     * so a setting made earlier in a test, such as setMaxConnectSize, carries into it.
     */
    private LinkManager start(LinkManager.ConnectType connectType) {
        LinkManager link = LinkManager.init(RuntimeEnvironment.getApplication());
        link.setWhiteList("BrainLink_Pro");
        link.setConnectType(connectType);
        link.startScan();
        return link;
    }

    @Test
    public void aClassicLinkUsesTheSharedBudgetAndDisconnectDeviceClosesIt() {
        // No bonded devices yet, so the classic manager's first look finds nothing and both scans
        // keep running.
        Headsets.bondedHeadsets();
        LinkManager link = start(LinkManager.ConnectType.ALLDEVICE);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        // paired while both scan: the classic manager looks at its bonded devices again 6 s later
        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        Headsets.awaitLink(Headsets.ADDRESS);
        // One classic link is enough to stop the LE scan here. The await also idles the main
        // looper, so what the classic thread posted gets handled.
        Headsets.await(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(1, link.getConnectSize());

        link.disconnectDevice(Headsets.ADDRESS);
        assertFalse(Headsets.socket(Headsets.ADDRESS).isConnected());
    }

    @Test
    public void aBleLinkKeepsItsShareOfTheBudgetWhenScanningStartsAgain() {
        Headsets.bondedHeadsets();
        LinkManager link = start(LinkManager.ConnectType.ALLDEVICE);
        Headsets.connectBle(Headsets.ADDRESS, "BrainLink_Pro");

        Headsets.bondedHeadsets("66:77:88:99:AA:BB", "BrainLink_Pro");
        // Scanning again with a classic headset now bonded gives the classic manager no room,
        // maxConnections 0, so the BLE link stays the only one.
        link.startScan();
        assertEquals(0, link.mBlueManager.maxConnections);
        assertEquals(1, link.getConnectSize());
    }

    @Test
    public void aLostClassicLinkResumesTheBleScanWhileTheWholeBudgetHasRoom() throws Exception {
        Headsets.bondedHeadsets();
        // The budget is raised to 2 before start; start's init gets the same instance, so both
        // bonded classic headsets link and together fill the budget.
        LinkManager.init(RuntimeEnvironment.getApplication()).setMaxConnectSize(2);
        start(LinkManager.ConnectType.ALLDEVICE);
        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro", "66:77:88:99:AA:BB", "BrainLink_Pro");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        OutputStream first = Headsets.awaitLink(Headsets.ADDRESS);
        Headsets.awaitLink("66:77:88:99:AA:BB");
        Headsets.await(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Closing the feeder ends the first headset's stream, a lost link; a place frees up, so
        // one LE scan callback comes back.
        first.close();
        Headsets.await(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);
    }

    @Test
    public void disconnectingTheBleHeadsetBeingConnectedMovesOnToTheNextOne() {
        Headsets.bondedHeadsets();
        LinkManager link = start(LinkManager.ConnectType.ONLYBLEBLUE);
        BluetoothDevice first = adapter.getRemoteDevice(Headsets.ADDRESS);
        BluetoothDevice second = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // Both headsets answer the same scan callback, yet only the first gets a GATT attempt: one
        // BLE connection is tried at a time.
        for (BluetoothDevice device : new BluetoothDevice[]{first, second}) {
            shadowOf(device).setName("BrainLink_Pro");
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        }
        assertEquals(1, shadowOf(first).getBluetoothGatts().size());
        assertTrue(shadowOf(second).getBluetoothGatts().isEmpty());

        // Disconnecting the headset still being connected lets the second, already seen, get its
        // GATT attempt.
        link.disconnectDevice(Headsets.ADDRESS);
        assertEquals(1, shadowOf(second).getBluetoothGatts().size());
    }

    @Test
    public void aSingleTransportStartsOnlyItsManager() {
        Headsets.bondedHeadsets(Headsets.ADDRESS, "Other");
        LinkManager link = start(LinkManager.ConnectType.ONLYBLEBLUE);
        assertFalse(link.mBlueManager.enabled);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        // close stops the LE scan, so after switching to ONLYCLASSBLUE only the classic manager is
        // enabled.
        link.close();
        link.setConnectType(LinkManager.ConnectType.ONLYCLASSBLUE);
        link.startScan();
        assertTrue(link.mBlueManager.enabled);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothTurnedOnScansTheBondedDevicesAgainAndRestartsTheAskedScan() {
        Headsets.bondedHeadsets();
        // With the adapter off and LE scanning not kept available, startScan registers no LE
        // callback and the classic scan finds nothing.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        LinkManager link = start(LinkManager.ConnectType.ONLYBLEBLUE);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        link.setConnectType(LinkManager.ConnectType.ONLYCLASSBLUE);
        link.startScan();
        assertEquals(0, link.getConnectSize());

        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro");
        // A STATE_ON broadcast makes the manager read the bonded devices again, linking the newly
        // bonded headset, and an LE scan callback is registered as well.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Headsets.awaitLink(Headsets.ADDRESS);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void setDebugTurnsLoggingOnAndOff() {
        LinkManager link = LinkManager.init(RuntimeEnvironment.getApplication());
        // setDebug switches LogUtil's output, so only the message logged while it was on reaches
        // ShadowLog.
        link.setDebug(true);
        LogUtil.logError("LinkManagerTest", "on");
        link.setDebug(false);
        LogUtil.logError("LinkManagerTest", "off");
        assertEquals(1, ShadowLog.getLogsForTag("LinkManagerTest").size());
        assertEquals("on", ShadowLog.getLogsForTag("LinkManagerTest").get(0).msg);
    }
}
