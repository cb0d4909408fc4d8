package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity player's activity, which a game provides: a plain Activity, so that the
 * plug-in runs without Unity. Not packaged.
 */
public class UnityPlayerActivity extends Activity {
}
