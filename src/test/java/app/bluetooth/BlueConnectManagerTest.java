/*
 * Runs the classic manager under Robolectric with the target name BrainLink_Pro and no connect
 * listener set. One test checks that a bonded headset gets a socket; the other checks that nothing
 * is queued or connected once scanning has stopped. Each test releases the manager and waits for
 * its executor afterwards.
 */
package app.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.pelrinex.brainlinkunitylib.Headsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The classic manager used on its own, without LinkManager's listener. */
@RunWith(RobolectricTestRunner.class)
public class BlueConnectManagerTest {

    private BlueConnectManager manager;

    @Before
    public void create() {
        Headsets.bondedHeadsets();
        manager = BlueConnectManager.getInstance(RuntimeEnvironment.getApplication());
        manager.targetNames.add("BrainLink_Pro");
    }

    @After
    public void release() throws InterruptedException {
        manager.release();
        // Blocks for up to ten seconds until the executor terminates, so work started by one test
        // has ended before the next begins.
        manager.executor.awaitTermination(10, TimeUnit.SECONDS);
    }

    @Test
    public void aBondedHeadsetConnectsWithoutAConnectListener() {
        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro");
        manager.start();
        // Passes once socketMap has an entry for the address, even though no connect listener was
        // set.
        Headsets.await(() -> manager.socketMap.containsKey(Headsets.ADDRESS));
    }

    @Test
    public void stopScanEndsTheRescans() {
        manager.start();
        manager.stopScan();
        // The headset is bonded only after stopScan, so a stopped manager must not pick it up
        // during the time advanced below.
        Headsets.bondedHeadsets(Headsets.ADDRESS, "BrainLink_Pro");
        // Advances the main looper's clock by six seconds, so delayed tasks posted there run
        // without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        // a queued headset stays in devices until its link is in deviceMap
        assertEquals(0, manager.devices.size() + manager.getConnectedCount());
    }
}
