/*
 * Runs as a foreground service that owns the LinkManager connection, turns its connection and data
 * callbacks into string messages for a Unity game object, and starts scans on request. onCreate
 * builds the binder, registers both listeners with the manager and posts the notification, so the
 * manager exists before any client binds. A client must call setWhiteList or setAppCode through
 * BluetoothBinder before startScan, because startScan reads the mode and list those setters store.
 * connectDeviceMac is shared between the connection callbacks to tie a later failure to the device
 * that last connected.
 */
package com.pelrinex.brainlinkunitylib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.elririo.bluetoothconnect.LinkManager;
import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.callback.WhiteListCallBack;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;

public class BluetoothService extends Service {

    /**
     * Created once in initBluetooth and released in onDestroy. Every binder call goes through it.
     */
    private LinkManager bluemanage;
    private OnConnectListener onConnectListener;
    private EEGPowerDataListener eegPowerDataListener;
    /**
     * False means the given whitelist is used, true means a fetch by appCode. The last setter
     * called decides.
     */
    private boolean isFormNet;
    private String whiteList, appCode;

    private BluetoothBinder mBinder;
    /**
     * Holds the address from the last successful connection and is reset to empty on connection
     * loss. onConnectFailed reads it.
     */
    private String connectDeviceMac = "";

    public BluetoothService() {
    }

    /**
     * Returns the binder built in onCreate, which Android runs before onBind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new BluetoothService.BluetoothBinder();
        initBluetooth();
        initNotify();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public void initBluetooth() {
        onConnectListener = new OnConnectListener() {
            @Override
            public void onConnectting(BlueConnectDevice mDevice) {

            }

            @Override
            public void onConnectStart(BlueConnectDevice mDevice) {
            }

            // Reports a failure to Unity only when the failed device has the address stored on the
            // last success, so failures of other devices send nothing.
            @Override
            public void onConnectFailed(BlueConnectDevice mDevice) {
                if (mDevice != null) {
                    if (mDevice.getAddress().equals(connectDeviceMac)) {
                        UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveContentState", "no");
                    }
                }
            }

            // Stores the address before sending yes, so a later failure of this device can be
            // matched.
            @Override
            public void onConnectSuccess(BlueConnectDevice mDevice) {
                connectDeviceMac=mDevice.getAddress();
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveContentState", "yes");
            }

            @Override
            public void onConnectionLost(BlueConnectDevice mDevice) {
                connectDeviceMac = "";
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveContentState", "no");
            }

            // Any manager error is shown to Unity as not connected.
            @Override
            public void onError(Exception e) {
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveContentState", "no");
                e.printStackTrace();
            }
        };

        // Each reading becomes one UnitySendMessage call per value, with the number sent as a
        // decimal string. Each second argument names the receiving method on the Unity object.
        eegPowerDataListener = new EEGPowerDataListener() {
            @Override
            public void onBrainWavedata(String macAddress, BrainWave brainWave) {
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceivePoorSignal", brainWave.signal + "");
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveAttention", brainWave.att + "");
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveMeditation", brainWave.med + "");

                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveGrind4_0", brainWave.grind + "");
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveAp4_0", brainWave.ap + "");
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveBatteryCapacity", brainWave.batteryCapacity + "");

                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveDelta", brainWave.delta + "");
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveTheta", brainWave.theta + "");
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveLowGamma", brainWave.lowGamma + "");
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveLowBeta", brainWave.lowBeta + "");
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveLowAlpha", brainWave.lowAlpha + "");
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveHighGamma", brainWave.middleGamma + "");
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveHighBeta", brainWave.highBeta + "");
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveHighAlpha", brainWave.highAlpha + "");
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveHardwareversion4_0", brainWave.hardwareversion + "");
            }

            @Override
            public void onRawData(String macAddress, int rawDataValue) {
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveRawdata", rawDataValue + "");
            }

            @Override
            public void onGravity(String macAddress, Gravity gravity) {
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveXValue", gravity.X + "");
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveYValue", gravity.Y + "");
                UnityPlayerUtil.UnitySendMessage("ThinkGearManager", "ReceiveZValue", gravity.Z + "");
            }
        };
        // Registers both listeners, passes 1 as the connection limit and sets the connect type
        // before any scan can start.
        bluemanage = LinkManager.init(this);
        bluemanage.setEegPowerDataListener(eegPowerDataListener);
        bluemanage.setOnConnectListener(onConnectListener);
        bluemanage.setMaxConnectSize(1);
        bluemanage.setConnectType(LinkManager.ConnectType.ALLDEVICE);
        bluemanage.setDebug(false);
    }

    /**
     * Selects a fixed whitelist, which the next startScan hands straight to the manager with no
     * network fetch.
     */
    public void setWhiteList(String whiteList) {
        isFormNet = false;
        this.whiteList = whiteList;
    }

    /**
     * Selects the fetch by appCode. deflautWhiteList is set on the manager and saved before the
     * fetch, and it stays in use if the fetch fails while it is non-empty.
     */
    public void setAppCode(String appCode, String deflautWhiteList) {
        isFormNet = true;
        this.appCode = appCode;
        this.whiteList = deflautWhiteList;
    }

    /**
     * Reads isFormNet and whiteList as they are now, so one of the setters must run first. The
     * current list, unless empty, is saved to "BluetoothConfig" before any network fetch.
     */
    void startScan() {
        bluemanage.setWhiteList(whiteList);
        if (!TextUtils.isEmpty(whiteList)) {
            getSharedPreferences("BluetoothConfig", Context.MODE_PRIVATE).edit().putString("whiteList", whiteList).apply();
        }
        if (isFormNet) {
            bluemanage.setAppSoleCode(appCode);
            // Scanning starts inside this callback, so it begins only after the fetch has
            // succeeded or failed.
            bluemanage.initWiteList(new WhiteListCallBack() {
                @Override
                public void onSucces(String whiteList) {
                    // Saves the fetched list so that a later failed fetch with no default can fall
                    // back to it.
                    getSharedPreferences("BluetoothConfig", Context.MODE_PRIVATE).edit().putString("whiteList", whiteList).apply();
                    bluemanage.startScan();
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    // whiteList here is the service field, the default given to setAppCode. Only
                    // when it is empty does the saved list replace it, or the built-in
                    // comma-separated list if nothing was ever saved. Otherwise the default set
                    // earlier stays in place.
                    if (TextUtils.isEmpty(whiteList)) {
                        String localWhiteList = getSharedPreferences("BluetoothConfig", Context.MODE_PRIVATE).getString("whiteList", "BrainLink_Pro,BrainLink_Lite,BrainLink,BrainLink_Lite_P,Brainlink_Lite,ROYWOS");
                        bluemanage.setWhiteList(localWhiteList);
                    }
                    bluemanage.startScan();
                }
            });
        } else {

            // Fixed-list mode scans at once with the list set above.
            bluemanage.startScan();

        }


    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Releases the manager's resources when the service ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        bluemanage.onDestroy();
    }


    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;

    /**
     * Posts the ongoing notification and moves the service to the foreground. onCreate calls it
     * after the manager is set up.
     */
    void initNotify() {

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity. FLAG_UPDATE_CURRENT reuses a matching
        // pending intent with request code 100 and refreshes its extras.
        PendingIntent pi2 = PendingIntent.getActivity(this, 100,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Notification channels exist from API 26 on. This one is silent, with no lights,
        // vibration or badge, and its id must match the one the builder sets below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("blueViedioPlay", "播放后台音乐", NotificationManager.IMPORTANCE_DEFAULT);
            // This local variable shadows the field, which is assigned after the block.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            channel.setDescription("播放后台音乐");
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The builder is made without a channel argument, so setChannelId is what places the
        // notification in the channel created above.
        builder = new NotificationCompat.Builder(this)
                .setContentTitle("禅定花园")
                .setContentText("禅定花园正在运行")
                .setAutoCancel(false)
                .setContentIntent(pi2)
                .setSound(null)
                .setChannelId("blueViedioPlay");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // notify and startForeground share id 1, so both refer to the same notification.
        Notification notification = builder.build();
        // 执行 notify 逻辑
        notificationManager.notify(1, notification);
        // 设置前台服务
        startForeground(1, notification);

    }


    /**
     * 这个Binder相当于连接通道
     * 把两个要通信的一方连接起来,
     * 进行通信
     */
    public class BluetoothBinder extends Binder {
        public void setWhiteList(String whiteList) {
            BluetoothService.this.setWhiteList(whiteList);
        }

        /**
         * setAppCode and startScan have package access, so only classes in this package, such as
         * MainActivity, can call them through the binder.
         */
        void setAppCode(String appSoleCode, String defaultWhiteList) {
            BluetoothService.this.setAppCode(appSoleCode, defaultWhiteList);
        }

        void startScan() {
            BluetoothService.this.startScan();
        }

        /**
         * Reads the connection count from the manager at call time.
         */
        public int getConnectSize() {
            return bluemanage.getConnectSize();
        }

        public void close(){
            bluemanage.close();
        }

    }

}
