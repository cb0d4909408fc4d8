/*
 * Coordinates two Bluetooth connection managers behind one process-wide instance created by init:
 * a classic manager (mBlueManager) and a BLE manager (mBleManager). Callers set the listeners,
 * connect type, size limit and device-name whitelist, then call startScan. startScan copies the
 * whitelist and the data listener into both managers and starts whichever ones the connect type
 * selects. Each manager's connect events go to the caller's listener and also reset the other
 * manager's connection limit, so both together stay within maxConnectSize, stopping or restarting
 * the other's scan as counts change. initWiteList can replace the whitelist from a remote service
 * on a background thread and reports back through mHandler.
 */
package com.elririo.bluetoothconnect;

import bluetooth.sdk.core.ble.manager.BleManager;
import app.bluetooth.BlueConnectManager;
import app.log.LogUtil;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.elririo.bluetoothconnect.callback.WhiteListCallBack;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkManager {
    /**
     * Shared instance set by init and cleared by onDestroy, so getInstance returns null before
     * init or after onDestroy.
     */
    public static LinkManager mLinkMannager;
    public static final String TAG = "LinkManager";
    //第三方app唯一标识
    public String appSoleCode;
    //过滤条件
    public String filter;
    //设置监听
    public OnConnectListener mOnConnectListener;
    //ble管理类
    public BleManager mBleManager;
    //3.0管理类
    public BlueConnectManager mBlueManager;
    //最大连接数量，默认为1
    public int maxConnectSize = 1;
    //是否在搜索中
    public boolean isWorking;
    //连接设置，默认是全支持
    public ConnectType mConnectType = ConnectType.ALLDEVICE;
    //白名单回调
    public WhiteListCallBack mWhiteListCallBack;
    //脑电数据监听
    public EEGPowerDataListener eegPowerDataListener;
    //白名单数据，默认为已知支持设备
    public String whiteList = "BrainLink_Lite,BrainLink_Pro,Mind Link,BRAINLINK_SW,BRAINLINK_SA,BRAINLINK_SC,BRAINLINK_SD,BRAINLINK_SF,BRAINLINK_SG,BRAINLINK_SH";
    //白名单服务地址
    public String allowListUrl = "https://sys.vendor.example/equipment/getAllowList";

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs LinkManager, so
     * whitelist results posted here run on that thread, not on the network thread.
     */
    public Handler mHandler=new Handler();

    /**
     * Selects which managers startScan starts and which cross-manager limits the listeners adjust:
     * ONLYCLASSBLUE uses the classic manager, ONLYBLEBLUE the BLE manager and ALLDEVICE both.
     */
    public enum ConnectType {
        ONLYCLASSBLUE, ONLYBLEBLUE, ALLDEVICE
    }

    /**
     * Both manager instances are fetched before initListener, which installs listeners on them.
     */
    public LinkManager(Context context) {
        mBlueManager = BlueConnectManager.getInstance(context);
        mBleManager = BleManager.getInstance(context);
        initListener();
    }

    public static LinkManager getInstance() {
        return mLinkMannager;
    }

    /**
     * Creates the instance only on the first call that has a non-null context. Later calls return
     * the existing one and ignore their context, and a null context before any instance exists
     * returns null.
     */
    public static LinkManager init(Context context) {
        if (mLinkMannager == null && context != null) {
            mLinkMannager = new LinkManager(context);
        }
        return mLinkMannager;
    }

    /**
     * Unlike close, this also detaches listeners and target names from both managers and drops
     * every reference. After it, getInstance returns null and init must be called again, and
     * methods of this object that use the managers cannot be called.
     */
    public void onDestroy() {
        isWorking = false;
        mBlueManager.release();
        mBlueManager.eegPowerDataListener = null;
        mBlueManager.connectListener = null;
        mBlueManager.targetNames.clear();
        mBleManager.release();
        mBleManager.dataListener = null;
        mBleManager.connectListener = null;
        mBleManager.targetNames.clear();
        mBleManager.ignoredNames = "";
        mBleManager = null;
        mBlueManager = null;
        mLinkMannager = null;
    }

    /**
     * Installs one listener per manager. Each forwards its events to mOnConnectListener when one
     * is set. On success, failure and loss, each sets the other manager's limit to maxConnectSize
     * minus its own connected count; for example, maxConnectSize 2 with one classic link gives the
     * BLE manager a limit of 1.
     */
    private void initListener() {
        mBlueManager.connectListener = new OnConnectListener() {
            @Override
            public void onConnectStart(BlueConnectDevice device) {
                LogUtil.logError(TAG, "开始3.0连接 name:" + device.getName() + " mac: " + device.getAddress());
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectStart(device);
                }
            }

            @Override
            public void onConnectting(BlueConnectDevice device) {
                LogUtil.logError(TAG, "3.0连接中 name:" + device.getName() + " mac: " + device.getAddress());
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectting(device);
                }
            }

            @Override
            public void onConnectSuccess(BlueConnectDevice device) {
                LogUtil.logError(TAG, "3.0连接成功 name:" + device.getName() + " mac: " + device.getAddress());
                if (mOnConnectListener != null) {
                    // The flag is set only when a caller listener exists and tells it which
                    // transport the device came from; false marks a classic link.
                    device.isBleConnect = false;
                    mOnConnectListener.onConnectSuccess(device);
                }
                if (mConnectType == ConnectType.ALLDEVICE ||
                        mConnectType == ConnectType.ONLYBLEBLUE) {
                    // Gives BLE the slots that classic does not use, then stops BLE scanning once
                    // the combined count reaches the total. Example: max 1 and classic now at 1
                    // gives a BLE limit of 0, and combined 1 >= 1 stops the BLE scan.
                    mBleManager.setMaxConnections(maxConnectSize - mBlueManager.getConnectedCount());
                    int size = mBleManager.getConnectedCount() + mBlueManager.getConnectedCount();
                    if (size >= maxConnectSize) {
                        mBleManager.stopScan();
                    }
                }
            }

            @Override
            public void onConnectFailed(BlueConnectDevice device) {
                LogUtil.logError(TAG, "3.0连接失败 name:" + device.getName() + " mac: " + device.getAddress());
                if (mConnectType == ConnectType.ALLDEVICE ||
                        mConnectType == ConnectType.ONLYBLEBLUE) {
                    // A failed classic attempt hands its slot back to BLE and restarts BLE
                    // scanning without checking the combined count.
                    mBleManager.setMaxConnections(maxConnectSize - mBlueManager.getConnectedCount());
                    mBleManager.startScan();
                }
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectFailed(device);
                }
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                // Recomputes the BLE limit on an error without the connect-type check that the
                // other callbacks use.
                mBleManager.setMaxConnections(maxConnectSize - mBlueManager.getConnectedCount());

                if (mOnConnectListener != null) {
                    mOnConnectListener.onError(ex);
                }
            }

            @Override
            public void onConnectionLost(BlueConnectDevice device) {
                LogUtil.logError(TAG, "3.0连接丢失 namne:" + device.getName() + " mac: " + device.getAddress());
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectionLost(device);
                }
                // After close or onDestroy, isWorking is false, so a lost link is still reported
                // but no scan is restarted.
                if (!isWorking) {
                    return;
                }
                if (mConnectType == ConnectType.ALLDEVICE ||
                        mConnectType == ConnectType.ONLYBLEBLUE) {
                    mBleManager.setMaxConnections(maxConnectSize - mBlueManager.getConnectedCount());
                    int size = mBleManager.getConnectedCount() + mBlueManager.getConnectedCount();
                    // Scanning restarts only while the combined count is below the limit. For
                    // example, with max 2, one BLE link remains after the classic loss and 1 < 2
                    // starts the BLE scan.
                    if (size < maxConnectSize) {
                        LogUtil.logError(TAG, "启动4.0连接");
                        mBleManager.startScan();
                    }
                }
            }
        };

        mBleManager.connectListener = new OnConnectListener() {
            @Override
            public void onConnectStart(BlueConnectDevice device) {
                LogUtil.logError(TAG, "开始4.0连接 name:" + device.getName() + " mac: " + device.getAddress());
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectStart(device);
                }
            }

            @Override
            public void onConnectting(BlueConnectDevice device) {
                LogUtil.logError(TAG, "4.0连接中 name:" + device.getName() + " mac: " + device.getAddress());
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectting(device);
                }
            }

            @Override
            public void onConnectSuccess(BlueConnectDevice device) {
                LogUtil.logError(TAG, "4.0连接成功 name:" + device.getName() + " mac: " + device.getAddress());
                if (mOnConnectListener != null) {
                    // True marks a BLE link. As on the classic side, it is set only when a caller
                    // listener exists.
                    device.isBleConnect = true;
                    mOnConnectListener.onConnectSuccess(device);
                }
                if (mConnectType == ConnectType.ALLDEVICE ||
                        mConnectType == ConnectType.ONLYCLASSBLUE) {
                    // The classic limit is a public field assigned directly, whereas the BLE limit
                    // goes through setMaxConnections.
                    mBlueManager.maxConnections = maxConnectSize - mBleManager.getConnectedCount();
                    int size = mBlueManager.getConnectedCount() +mBleManager.getConnectedCount();
                    if (size >= maxConnectSize){
                        LogUtil.logError(TAG, "停止3.0连接");
                        mBlueManager.stopScan();
                    }
                }

            }

            @Override
            public void onConnectFailed(BlueConnectDevice device) {
                LogUtil.logError(TAG, "4.0连接失败 name:" + device.getName() + " mac: " + device.getAddress());
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectFailed(device);
                }
                if (mConnectType == ConnectType.ALLDEVICE ||
                        mConnectType == ConnectType.ONLYCLASSBLUE) {
                    // Runs the same limit update and stop check as on success, so classic scanning
                    // stops only if existing links already fill maxConnectSize; otherwise its
                    // state is left as it is.
                    mBlueManager.maxConnections = maxConnectSize - mBleManager.getConnectedCount();
                    int size= mBlueManager.getConnectedCount() + mBleManager.getConnectedCount();
                    if (size >= maxConnectSize) {
                        LogUtil.logError(TAG, "停止3.0连接");
                        mBlueManager.stopScan();
                    }
                }
            }

            @Override
            public void onError(Exception ex) {
                // Mirrors the classic onError by refreshing the classic limit before forwarding
                // the exception.
                mBlueManager.maxConnections = maxConnectSize - mBleManager.getConnectedCount();

                if (mOnConnectListener != null) {
                    mOnConnectListener.onError(ex);
                }
            }

            @Override
            public void onConnectionLost(BlueConnectDevice device) {
                LogUtil.logError(TAG, "4.0连接丢失 namne:" + device.getName() + " mac: " + device.getAddress());
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectionLost(device);
                }
                if (!isWorking) {
                    return;
                }
                if (mConnectType == ConnectType.ALLDEVICE ||
                        mConnectType == ConnectType.ONLYCLASSBLUE) {
                    mBlueManager.maxConnections = maxConnectSize - mBleManager.getConnectedCount();
                    int size = mBlueManager.getConnectedCount() + mBleManager.getConnectedCount();
                    // Classic is restarted through start() rather than a scan call, and when the
                    // remaining links still fill the total its scan is stopped instead.
                    if (size < maxConnectSize) {
                        LogUtil.logError(TAG, "启动3.0连接");
                        mBlueManager.start();
                    } else {
                        mBlueManager.stopScan();
                    }
                }
            }
        };
    }

    /**
     * Stores the callback first, then does nothing more when appSoleCode is empty, so no callback
     * fires in that case; set the code with setAppSoleCode beforehand. The request runs on a new
     * thread and each outcome is posted through mHandler.
     */
    public void initWiteList(@NonNull WhiteListCallBack mWhiteListCallBack){
        this.mWhiteListCallBack=mWhiteListCallBack;
        if (!TextUtils.isEmpty(appSoleCode)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection con = null;
                    BufferedReader reader = null;
                    try {
                        URL url = new URL(allowListUrl);
                        con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("POST");
                        con.setDoOutput(true);
                        con.setDoInput(true);
                        con.setUseCaches(false);
                        con.setConnectTimeout(8000);
                        con.setReadTimeout(8000);
                        con.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                        //输入参数
                        String message = "{" + "\"appSoleCode\": " + JSONObject.quote(appSoleCode) + "}";
                        // Writing and closing the body before connect and getResponseCode sends
                        // the request. The body is a one-field JSON object built with
                        // JSONObject.quote, so the code is escaped as a JSON string.
                        BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
                        wr.write(message);
                        wr.close();

                        con.connect();
                        // A status other than 200 ends in error code -2. Timeouts, I/O errors and
                        // JSON parsing failures reach the catch and end in -3.
                        if (con.getResponseCode() == 200) {
                            InputStream input = con.getInputStream();
                            reader = new BufferedReader(new InputStreamReader(input));

                            {
                                StringBuilder response = new StringBuilder();
                                String str;
                                // readLine drops line breaks, so a multi-line response is joined
                                // into one string before parsing.
                                while ((str = reader.readLine()) != null) {
                                    response.append(str);
                                }
                                Log.e(TAG,""+response.toString());

                                if (!TextUtils.isEmpty(response.toString())){
                                    JSONObject json = new JSONObject(response.toString());
                                    // getString throws when code or msg is missing, which lands in
                                    // the catch as -3. The code is compared as the text "0".
                                    String code = json.getString("code");
                                    String msg = json.getString("msg");
                                    if ("0".equals(code)) {
                                        StringBuilder responseStr = new StringBuilder();

                                        // The list elements are joined with commas into the format
                                        // setWhiteList takes; for example, ["A","B"] becomes
                                        // "A,B". An empty list yields an empty whitelist, which
                                        // startScan treats as no target names.
                                        JSONArray jsonArray = json.getJSONArray("list");
                                        // 遍历JSONArray，将每个字符串元素拼接起来
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            responseStr.append(jsonArray.getString(i));
                                            if (i < jsonArray.length() - 1) {
                                                responseStr.append(",");
                                            }
                                        }

                                        // whiteList is written on the network thread before the
                                        // success callback is posted, so it already holds the new
                                        // value when onSucces runs.
                                        LinkManager.this.whiteList = responseStr.toString();
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                LinkManager.this.mWhiteListCallBack.onSucces(LinkManager.this.whiteList);
                                            }
                                        });
                                    }else{
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                LinkManager.this.mWhiteListCallBack.onError(code,msg);
                                            }
                                        });
                                    }
                                }else{
                                    // A 200 response with an empty body is reported as -1.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LinkManager.this.mWhiteListCallBack.onError("-1","数据错误");
                                        }
                                    });
                                }

                            }
                        }else{
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LinkManager.this.mWhiteListCallBack.onError("-2","网络错误");
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LinkManager.this.mWhiteListCallBack.onError("-3","获取数据失败");
                            }
                        });
                    } finally {
                        // Runs on every path, closing the reader and disconnecting whether the
                        // request succeeded or threw.
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 后台启动搜索连接动作
     */
    public void startScan() {
        // A null data listener leaves in place whatever listener the managers already hold.
        if (eegPowerDataListener != null) {
            mBleManager.dataListener = eegPowerDataListener;
            mBlueManager.eegPowerDataListener = eegPowerDataListener;
        }
        // Each limit starts from the other manager's current count; with nothing connected, each
        // gets the full maxConnectSize.
        mBleManager.setMaxConnections(maxConnectSize - mBlueManager.getConnectedCount());
        mBlueManager.maxConnections = maxConnectSize - mBleManager.getConnectedCount();
        // Target names are rebuilt from whiteList on every call, and an empty whitelist leaves
        // both lists empty. split does not trim, so spaces around commas stay part of the names.
        mBleManager.targetNames.clear();
        if (!TextUtils.isEmpty(whiteList)) {
            for (String name : whiteList.split(",")) {
                mBleManager.targetNames.add(name);
            }
        }
        mBlueManager.targetNames.clear();
        if (!TextUtils.isEmpty(whiteList)) {
            for (String name : whiteList.split(",")) {
                mBlueManager.targetNames.add(name);
            }
        }

        switch (mConnectType) {
            case ONLYCLASSBLUE:
                mBlueManager.start();
                // In single-transport modes the active manager's limit is overwritten with the
                // whole maxConnectSize after it is started.
                mBlueManager.maxConnections=maxConnectSize;
                break;
            case ONLYBLEBLUE:
                mBleManager.startScan();
                mBleManager.setMaxConnections(maxConnectSize);
                break;
            case ALLDEVICE:
                mBlueManager.start();
                mBleManager.startScan();
                break;
        }
        // Set last; the loss handlers read it to decide whether to rescan.
        isWorking = true;
    }

    /**
     * 是否开启调试信息显示
     *
     * @param debug 是否开启
     */
    public void setDebug(boolean debug) {
        // debugEnabled is a static field of LogUtil, so this affects every user of that logger,
        // not only this instance.
        LogUtil.debugEnabled = debug;
    }

    /**
     * 脑电数据返回监听
     *
     * @param listener 脑电数据监听
     */
    public void setEegPowerDataListener(EEGPowerDataListener listener) {
        // Takes effect only at the next startScan, which copies it into both managers.
        eegPowerDataListener = listener;
    }

    /**
     * 连接过程监听
     *
     * @param listener 连接监听
     */
    public void setOnConnectListener(OnConnectListener listener) {
        mOnConnectListener = listener;
    }

    /**
     * 设置最大连接数量
     *
     * @param size 连接数量，默认为1
     */
    public void setMaxConnectSize(int size) {
        // Read by startScan and by every connect event, so a change also alters the next limit
        // recalculation.
        maxConnectSize = size;
    }

    /**
     * 设置连接走向
     *
     * @param connectType 连接类型
     */
    public void setConnectType(ConnectType connectType) {
        // Read by startScan and by the listeners at each event; this call does not stop a scan
        // that is already running.
        mConnectType = connectType;
    }

    /**
     * 关闭所有连接
     */
    public void close() {
        // Releases both managers but keeps the listeners, target names and the instance. isWorking
        // is cleared first so loss events do not restart scans.
        isWorking = false;
        mBleManager.release();
        mBlueManager.release();
    }

    /**
     * 断开指定设备
     *
     * @param name 设备名称
     */
    public void disconnectDevice(String name) {
        // The same name goes to both managers, so a matching device on either transport is
        // disconnected. The null checks make this do nothing after onDestroy.
        if (mBleManager != null) {
            mBleManager.disconnect(name);
        }
        if (mBlueManager != null) {
            mBlueManager.closeDevice(name);
        }
    }

    /**
     * 获取最大连接数量
     *
     * @return 最大连接数量
     */
    public int getMaxConnectSize() {
        return maxConnectSize;
    }

    /**
     * 获取当前连接数量
     *
     * @return 当前连接数量
     */
    public int getConnectSize() {
        // Sum of both transports, the same total the listeners compare with maxConnectSize.
        return mBlueManager.getConnectedCount() + mBleManager.getConnectedCount();
    }

    /**
     * 设置第三方唯一标识码
     *
     * @param code 标识码
     */
    public void setAppSoleCode(String code) {
        appSoleCode = code;
    }

    /**
     * 设置连接的白名单表
     * @param whiteList 以逗号分隔的设备名称
     */
    public void setWhiteList(String whiteList) {
        // The comma-separated names are split only at the next startScan, and a later successful
        // initWiteList overwrites this value.
        this.whiteList = whiteList;
    }

    /**
     * @return String 过滤参数
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @return String 第三方唯一标识码
     */
    public String getAppSoleCode() {
        return appSoleCode;
    }

    /**
     * 设置过滤参数，暂不使用
     * @param filter 过滤参数
     */
    public void setFilter(String filter) {
        // Only stored; startScan does not read filter.
        this.filter = filter;
    }


    /**
     * @return ConnectType 连接类型
     */
    public ConnectType getConnectType() {
        return mConnectType;
    }

    /**
     * @return String 返回白名单数据
     */
    public String getWhiteList() {
        // After a successful initWiteList, this holds the server list joined by commas.
        return whiteList;
    }

}
