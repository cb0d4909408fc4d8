package com.elririo.bluetoothconnect.callback;

/**
 * Result of LinkManager.initWiteList, posted to the thread that built the LinkManager.
 */
public interface WhiteListCallBack {
    /**
     * @param whiteList the fetched names, joined with ","
     */
    void onSucces(String whiteList);

    /**
     * @param errorCode the server's code, or "-1", "-2", "-3" for local failures
     * @param errorMessage the server's msg, or a local description
     */
    void onError(String errorCode, String errorMessage);
}
