/*
 * Checks how the headset white list is picked when Unity gives an app code. A known code uses the
 * list fetched from AllowListServer; an unknown one uses the default list. With an empty default
 * and the server down, the list stored in the BluetoothConfig preferences is used. Each test waits
 * for the yes content state, then reads the saved whiteList entry.
 */
package com.pelrinex.brainlinkunitylib;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import allowlist.AllowListServer;

import com.elririo.bluetoothconnect.LinkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AllowListTest {

    /**
     * The content-state message Unity gets once a headset links.
     */
    private static final String YES = "ThinkGearManager.ReceiveContentState(yes)";

    private AllowListServer server;
    private MainActivity activity;
    private final SharedPreferences config =
            RuntimeEnvironment.getApplication().getSharedPreferences("BluetoothConfig", Context.MODE_PRIVATE);

    @Before
    public void startServer() throws Exception {
        // A fresh server for each test, serving the lists in the properties file.
        server = AllowListServer.start("stubs/allow-list.properties");
    }

    @After
    public void release() throws InterruptedException {
        Headsets.release(activity);
        server.stop();
    }

    /** Unity's part of a fetch by app code; LinkManager asks the stand-in server at the given address. */
    private void connect(String allowListUrl, String appCode, String defaultList, String headsetName) {
        Headsets.bondedHeadsets(Headsets.ADDRESS, headsetName);
        // The URL goes on the singleton before the activity starts, so the fetch uses it.
        LinkManager.init(RuntimeEnvironment.getApplication()).allowListUrl = allowListUrl;
        activity = Headsets.startActivity();
        activity.setAppCode(appCode, defaultList);
        activity.connectBluetooth();
        Headsets.await(() -> Headsets.messages().contains(YES));
    }

    @Test
    public void aKnownAppCodeSavesTheFetchedListAndConnectsWithIt() {
        // The bonded headset's name is only in the fetched list, not in the default Other, so the
        // yes message shows the fetched list was used.
        connect(server.url(), "demo-garden", "Other", "BrainLink_Lite");
        assertEquals("BrainLink_Pro,BrainLink_Lite", config.getString("whiteList", null));
    }

    @Test
    public void anUnknownAppCodeScansWithTheDefaultList() {
        connect(server.url(), "nobody", "Garden_Headset", "Garden_Headset");
        assertEquals("Garden_Headset", config.getString("whiteList", null));
    }

    @Test
    public void withNoDefaultListAndNoServerTheStoredListIsUsed() {
        // The address is kept and the server then stopped, so the fetch fails.
        String unreachable = server.url();
        server.stop();
        config.edit().putString("whiteList", "Stored_Headset").commit();

        connect(unreachable, "demo-garden", "", "Stored_Headset");
        assertEquals("Stored_Headset", config.getString("whiteList", null));
    }
}
