package com.pelrinex.brainlinkunitylib;

import com.unity3d.player.UnityPlayer;

/**
 * Single path for every message to Unity. Every argument, numbers included, goes over as a string.
 */
public class UnityPlayerUtil {
    /**
     * @param objectName 游戏对象的名称。
     * @param methodName 被调用方法的名称。 在GameObject上使用的MonoBehaviour脚本中的此方法的实现将被调用。
     * @param text       给方法的参数。
     */
    public static void UnitySendMessage(String objectName, String methodName, String text) {
        UnityPlayer.UnitySendMessage(objectName, methodName, text);
    }
}
