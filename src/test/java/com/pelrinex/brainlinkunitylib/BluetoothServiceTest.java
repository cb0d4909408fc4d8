/*
 * Checks BluetoothService as MainActivity binds it. It covers the foreground notification the
 * service posts, and closing through the binder: the links drop and a new connectBluetooth opens
 * them again. Unbinding releases LinkManager. The binder and the service are read by reflection
 * from the activity's private field.
 */
package com.pelrinex.brainlinkunitylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.elririo.bluetoothconnect.LinkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    private MainActivity activity;

    @After
    public void release() throws InterruptedException {
        Headsets.release(activity);
    }

    private BluetoothService.BluetoothBinder binder() {
        return ReflectionHelpers.getField(activity, "mBluetoothBinder");
    }

    /**
     * The binder is a non-static inner class, so its enclosing service is held in the field
     * this$0.
     */
    private BluetoothService service() {
        return ReflectionHelpers.getField(binder(), "this$0");
    }

    @Test
    public void theBoundServiceRunsInTheForegroundWithASilentNotification() {
        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro");
        activity = Headsets.connect("BrainLink_Pro");

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the notification looked up here and also the service's last foreground
        // notification id checked below.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("blueViedioPlay", notification.getChannelId());
        assertEquals("禅定花园", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("禅定花园正在运行", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        NotificationChannel channel = manager.getNotificationChannel("blueViedioPlay");
        // A channel without sound keeps the notification silent.
        assertNull(channel.getSound());
        assertEquals(1, shadowOf(service()).getLastForegroundNotificationId());
    }

    @Test
    public void closeClosesTheLinksAndDestroyingTheServiceReleasesLinkManager() throws Exception {
        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro");
        activity = Headsets.connect("BrainLink_Pro");
        Headsets.awaitLink(Headsets.ADDRESS);
        // Kept so that after reconnecting the new socket can be told apart from this one.
        BluetoothSocket first = Headsets.socket(Headsets.ADDRESS);

        // close through the binder closes the classic socket and Unity gets the no state, yet
        // LinkManager stays, so connectBluetooth opens a new socket for the same address.
        binder().close();
        assertFalse(first.isConnected());
        Headsets.await(() -> Headsets.messages().contains("ThinkGearManager.ReceiveContentState(no)"));
        assertEquals(0, activity.getConnectSize());

        activity.connectBluetooth();
        Headsets.await(() -> Headsets.socket(Headsets.ADDRESS) != null && Headsets.socket(Headsets.ADDRESS) != first);
        assertTrue(Headsets.socket(Headsets.ADDRESS).isConnected());

        // Unbinding destroys the service, which releases the singleton.
        Headsets.release(activity);
        assertNull(LinkManager.getInstance());
    }
}
