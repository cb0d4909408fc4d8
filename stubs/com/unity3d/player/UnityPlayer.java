package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity player, which a game provides. It has no scene to deliver to: each
 * message goes to the log under the tag "UnityPlayer" as "object.method(text)", where a run and a
 * test read it. Not packaged.
 */
public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String objectName, String methodName, String text) {
        Log.i(TAG, objectName + "." + methodName + "(" + text + ")");
    }
}
