/*
 * Finds BLE headsets whose advertised names match targetNames, connects them one at a time up to
 * maxConnections, and feeds every notified byte to a parser kept per address. A scan result fills
 * scannedDevices and calls connectNextDevice, which marks one untried device pending, sets
 * connectingAddress and calls connectGatt. STATE_CONNECTED posts a delayed message to
 * ConnectHandler, which starts service discovery; onServicesDiscovered passes the characteristic
 * to enableNotification, which reports success and moves on. Every drop or failure clears the
 * device and connectingAddress, then scans again or tries the next candidate while below the
 * limit. The maps and connectingAddress are shared across scan, GATT and main-looper threads, and
 * release resets them all.
 */
package bluetooth.sdk.core.ble.manager;

import bluetooth.sdk.core.api.BleConnection;

import app.log.GattUuids;
import app.log.LogUtil;

import eeg.protocol.decode.BrainWavePacketParser;
import eeg.protocol.decode.ByteConsumer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BleManager
    implements BleConnection
{
    /**
     * Kept from the first getInstance call. It registers and unregisters StateReceiver and is the
     * context passed to connectGatt.
     */
    public Context context;
    /**
     * Set by getInstance and cleared by release, so the next getInstance after a release builds a
     * new manager with empty maps and a newly registered receiver.
     */
    public static volatile BleManager instance = null;
    /** 缓存连接 */
    public Map<String, BluetoothGatt> gatts = Collections.synchronizedMap(new HashMap<>());
    /** 保存解析器 */
    public Map<String, ByteConsumer> parsers = new ConcurrentHashMap<>();
    /** 最大支持连接数量 */
    public volatile int maxConnections = 1;
    /** 扫描到的设备 */
    public Map<String, BlueConnectDevice> scannedDevices = new ConcurrentHashMap<>();
    /** 已经连接上的设备 */
    public Map<String, BlueConnectDevice> connectedDevices = new ConcurrentHashMap<>();
    /** 等待连接的设备 */
    public Map<String, BlueConnectDevice> pendingDevices = new ConcurrentHashMap<>();
    /** 是否正在扫描 */
    public volatile boolean scanning = false;
    /** 是否请求了扫描 */
    public volatile boolean scanRequested = false;

    /**
     * 连接的GATT服务
     */
    public BluetoothGattService gattService;
    /**
     * 蓝牙服务特征
     */
    public BluetoothGattCharacteristic gattCharacteristic;

    /** 要连接的脑电设备名称 */
    public List<String> targetNames = new ArrayList<>();
    /** 过滤的名称 */
    public String ignoredNames;
    /**
     * Fetched once in the constructor. startScan and stopScan always go through this adapter
     * instance.
     */
    public BluetoothAdapter adapter;

    @SuppressLint("WrongConstant")
    public BleManager(Context context)
    {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
        ScanSettings.Builder scanSettingBuilder = null;
        // api在21以上，使用LOW_LATENCY扫描模式
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            scanSettingBuilder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        }
        // Every API level that reaches this branch also passed the LOLLIPOP check above, so the
        // builder is already non-null here.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            scanSettingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            scanSettingBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
            if (adapter.isOffloadedScanBatchingSupported())
            {
                scanSettingBuilder.setReportDelay(0L);
            }
            scanSettingBuilder.build();
        }
        // 注册蓝牙状态变化广播
        if (stateReceiver == null)
        {
            stateReceiver = new StateReceiver();
        }
        // Registered once per instance. release unregisters it and sets receiverRegistered back to
        // false.
        IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(stateReceiver, stateFilter);
        receiverRegistered = true;
    }

    /**
     * Double-checked locking on the volatile instance. While no instance exists, a null context
     * returns null.
     */
    public static BleManager getInstance(Context context)
    {
        // Once an instance exists, the context argument is ignored until release sets instance
        // back to null.
        if (instance == null)
        {
            synchronized (BleManager.class)
            {
                if (instance == null)
                {
                    if (context != null)
                    {
                        /** 初始化对象 */
                        instance = new BleManager(context);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * A lower limit does not drop existing connections. It applies at the next limit check.
     */
    public void setMaxConnections(int maxConnections)
    {
        LogUtil.logError(getTag(), "最大连接数量" + maxConnections);
        this.maxConnections = maxConnections;
    }

    /**
     * Counts devices from STATE_CONNECTED onward. That includes devices still in service discovery
     * and devices that have not yet been dropped for exceeding the limit.
     */
    public int getConnectedCount()
    {
        return connectedDevices.size();
    }

    /**
     * The address of the single device between connectGatt and its outcome; an empty string means
     * none. The callbacks compare it with equals before clearing it on a drop, so only the drop of
     * that same device releases the slot.
     */
    public volatile String connectingAddress = "";

    /**
     * The lock is on the manager, so the scan callback, GATT callbacks and enableNotification
     * cannot run this at the same time and both pass the empty-address check.
     */
    public final synchronized void connectNextDevice()
    {
        // Only one connection attempt runs at a time. While connectingAddress is set, this method
        // does nothing. The address is cleared on success, on failure, or when that device
        // disconnects.
        if (TextUtils.isEmpty(connectingAddress))
        {
            // When every scanned device has already been tried, start a new round. Both maps are
            // reset to the connected devices, so those stay skipped and all others become
            // candidates again. Example: 3 scanned, 3 pending, 1 connected gives 1 scanned and 1
            // pending, and new scan results refill the rest.
            if (pendingDevices.size() == scannedDevices.size())
            {
                pendingDevices.clear();
                scannedDevices.clear();
                pendingDevices.putAll(connectedDevices);
                scannedDevices.putAll(connectedDevices);
                if (!scanning)
                {
                    startScan();
                }
                // Returns without connecting anything. The next scan result that passes the name
                // filters calls this method again and resumes from the reset maps.
                return;
            }

            // If the limit is already reached or the chosen device is already connected, it is not
            // marked pending, so the same device is picked again on the next call.
            BlueConnectDevice deviceResult = null;
            // HashMap order, not scan order, decides which untried device comes next.
            for (String address : scannedDevices.keySet())
            {
                // 添加没有等待连接的设备
                if (!pendingDevices.containsKey(address))
                {
                    deviceResult = scannedDevices.get(address);
                    break;
                }
            }

            // A device counts as tried once it is in pendingDevices, even if connectGatt is never
            // called.
            if (deviceResult != null
                && connectedDevices.size() < maxConnections
                && !connectedDevices.containsKey(deviceResult.getAddress()))
            {
                // 添加到等待连接的设备
                pendingDevices.put(deviceResult.getAddress(), deviceResult);
                BluetoothDevice bluetoothDevice = deviceResult.getDevice();
                int rssi = deviceResult.getRssi();
                byte[] scanRecord = deviceResult.getScanRecord();
                // /把扫描到的有效设备传递上层
                if (connectListener != null)
                {
                    BlueConnectDevice connectDevice = new BlueConnectDevice(bluetoothDevice, rssi, scanRecord);
                    connectListener.onConnectStart(connectDevice);
                    // Set before connectGatt so that a state callback arriving right away already
                    // sees this address as the one being connected.
                    connectingAddress = bluetoothDevice.getAddress();
                    BluetoothGatt gatt;
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        // Only API 24 and above use autoConnect, so there the connection may
                        // complete later rather than fail fast.
                        gatt = bluetoothDevice.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    }
                    else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // On API 23 the transport is given explicitly with autoConnect false.
                        // Below API 23 the transport overload of connectGatt is not available, so
                        // the plain form is used.
                        gatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    }
                    else
                    {
                        //普通模式连接
                        gatt = bluetoothDevice.connectGatt(context, false, gattCallback);
                    }
                    // Keyed by address so disconnect, the delayed handler and release can find
                    // this GATT again.
                    gatts.put(connectingAddress, gatt);
                }
            }
        }
    }

    /**
     * Bound to the main looper, so discoverServices always runs there, whichever thread delivered
     * STATE_CONNECTED.
     */
    public ConnectHandler handler = new ConnectHandler(Looper.getMainLooper());
    public long lastScanTime;

    /**
     * 开始扫描设备
     */
    public void startScan()
    {
        // The scanning flag prevents a second startLeScan with the same callback while a scan is
        // already running.
        if (!scanning)
        {
            if (adapter.startLeScan(leScanCallback))
            {
                scanning = true;
            }
            // Set even when startLeScan fails, so StateReceiver retries once the adapter turns on.
            scanRequested = true;
            LogUtil.logError(getTag(), "开始扫描4.0设备");
        }
    }

    /**
     * 停止扫描设备
     */
    public void stopScan()
    {
        // Clearing scanned and pending makes the next scan consider every device again.
        adapter.stopLeScan(leScanCallback);
        scannedDevices.clear();
        pendingDevices.clear();
        scanning = false;
        LogUtil.logError(getTag(), "停止扫描4.0设备");
        scanRequested = false;

    }

    /**
     * 扫描回调
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) ->
    {
        String mac = device.getAddress();

        long delay = System.currentTimeMillis() - lastScanTime;
        if (delay > 1000)
        {
            lastScanTime = System.currentTimeMillis();
        }

        // 过滤相同的设备
        // 如果连过设备，也要过滤掉
        if (!scannedDevices.containsKey(mac) && !TextUtils.isEmpty(device.getName()))
        {
            // A device with an empty name, or one whose address is already in scannedDevices,
            // never reaches the name match. Each address is therefore matched at most once until
            // stopScan or a new round clears the map.
            boolean find = false;
            // 过滤符合条件的设备
            for (String name : targetNames)
            {
                // 前缀包含
                if (name.endsWith("***"))
                {
                    // Every "***" is removed and the rest is matched anywhere in the name.
                    // Example: "EEG***" matches "MyEEG01".
                    String realName = name.replace("***", "");
                    if (device.getName().contains(realName))
                    {
                        find = true;
                        break;
                    }
                    // 名称相同
                }
                else if (name.equals(device.getName()))
                {
                    // A name without the suffix must equal the advertised name exactly, case
                    // included. For example, "BrainLink_Pro" does not match "BrainLink_Pro2".
                    find = true;
                    break;
                }
            }

            if (find)
            {
                // Both sides of the ignore check are wrapped in commas, so only whole entries
                // match. With ignoredNames "A,BrainLink_Pro", the name "BrainLink_Pro" is found in
                // ",A,BrainLink_Pro,", while the name "Pro" is not.
                BlueConnectDevice deviceResult = new BlueConnectDevice(device, rssi, scanRecord);
                // 过滤掉不需要连接的设备
                if (!TextUtils.isEmpty(ignoredNames) && ("," + ignoredNames + ",").contains("," + device.getName() + ","))
                {
                    // Ignored devices are never stored, so they are checked again on every scan
                    // result.
                    return;
                }
                // 保存到Map中
                scannedDevices.put(mac, deviceResult);
                // 连接到设备
                connectNextDevice();
            }
        }
    };

    /**
     * This is also the target of BleConnection.onStatus, so a parser that flags a false connection
     * for an address ends up here.
     */
    @Override
    public void disconnect(String address)
    {
        // The GATT is closed here, and this method reports the loss of a connected device itself
        // instead of relying on a later state callback.
        BluetoothGatt bluetoothGatt = gatts.get(address);
        gatts.remove(address);
        if (bluetoothGatt != null)
        {
            bluetoothGatt.close();
            bluetoothGatt.disconnect();
        }

        // Read before removal so the listener still receives the device object. An address that
        // was never connected yields null, and then no onConnectionLost is sent.
        BlueConnectDevice blueConnectDevice = connectedDevices.get(address);

        connectedDevices.remove(address);
        gatts.remove(address);
        //当正在连接的设备断开后，就清空连接地址
        if (!TextUtils.isEmpty(connectingAddress) && connectingAddress.equals(address))
        {
            connectingAddress = "";
        }
        // 小于设置的连接数量，继续搜索
        if (connectedDevices.size() < maxConnections)
        {
            // While below the limit the manager keeps looking: it starts a scan if none is
            // running, and otherwise tries the next device already scanned.
            if (!scanning)
            {
                startScan();
            }
            else
            {
                connectNextDevice();
            }
        }

        // 通知上层，有连接断开
        if (connectListener != null)
        {
            if (blueConnectDevice != null)
            {
                connectListener.onConnectionLost(blueConnectDevice);
            }
        }
    }

    /** 蓝牙连接状态改变回调 */
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            BluetoothDevice device = gatt.getDevice();
            String mac = device.getAddress();
            // Only newState decides the branch. The status argument is not read, so a drop
            // reported with an error status takes the same path as a normal one.
            switch (newState)
            {
                // 正在连接
                case BluetoothProfile.STATE_CONNECTING:
                    connectListener.onConnectting(connectedDevices.get(mac));
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    // Service discovery runs 500 ms later on the main looper. The message carries
                    // the state as what and the address as obj.
                    Message msg = handler.obtainMessage();
                    msg.what = newState;
                    msg.obj = mac;
                    // 延迟获取服务
                    handler.sendMessageDelayed(msg, 500);
                    // Stored without RSSI or scan record; later callbacks only need the device and
                    // its address.
                    connectedDevices.put(mac, new BlueConnectDevice(device, 0, null));
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    LogUtil.logError(getTag(), "STATE_DISCONNECTING");
                    // 在连接的过程断开的时候，清空连接mac
                    if (TextUtils.isEmpty(connectingAddress) || !connectingAddress.equals(mac))
                    {
                        break;
                    }
                    connectingAddress = "";
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:

                    // 关闭连接
                    BlueConnectDevice blueConnectDevice = connectedDevices.get(mac);
                    // blueConnectDevice was read before the removal below, so the listener still
                    // gets the entry. A drop that arrives before STATE_CONNECTED finds no entry
                    // and passes null.
                    gatts.remove(mac);
                    gatt.disconnect();
                    gatt.close();
                    connectedDevices.remove(mac);

                    // A drop while the device is still the one being connected is reported as a
                    // failed connect. Any other drop is reported as a lost connection.
                    if (!TextUtils.isEmpty(connectingAddress) && connectingAddress.equals(mac))
                    {
                        connectingAddress = "";
                        if (connectListener != null)
                        {
                            connectListener.onConnectFailed(blueConnectDevice);
                        }
                    }
                    else if (connectListener != null)
                    {
                        connectListener.onConnectionLost(blueConnectDevice);
                    }

                    // 已连接的数量小于最大连接数量，开始新一轮的扫描
                    if (connectedDevices.size() < maxConnections)
                    {
                        if (!scanning)
                        {
                            startScan();
                        }
                        else
                        {
                            connectNextDevice();
                        }
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // 获取服务成功
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // 获取服务
                gattService = gatt.getService(GattUuids.serviceUuid);
                if (gattService != null)
                {
                    // gattService and gattCharacteristic are single fields shared by every
                    // connection, so they hold the objects of whichever device discovered services
                    // last.
                    gattCharacteristic = gattService.getCharacteristic(GattUuids.characteristicUuid);
                    BleManager.this.enableNotification(true, gatt, gattCharacteristic);
                    return;
                }
            }
            LogUtil.logError("onServicesDiscovered", "获取服务失败");
            // 连接失败，断开连接，并进行回调，等待
            gatt.disconnect();
            gatt.close();
            connectingAddress = "";
            // 连接失败，断开连接，并进行回调，等待
            BlueConnectDevice blueConnectDevice = connectedDevices.remove(gatt.getDevice().getAddress());
            connectListener.onConnectFailed(blueConnectDevice);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // 从特征里面获取数据
            String mac = gatt.getDevice().getAddress();
            // The parser is created on the first notification, and only once dataListener is set.
            // Bytes arriving before that are dropped. Only release removes parsers, so a
            // reconnecting device keeps its parser state.
            if (!parsers.containsKey(mac) && dataListener != null)
            {
                LogUtil.logError("添加解释器", mac);
                // The parser receives this manager as its Connection and this device's address. A
                // false connection it detects therefore calls onStatus and then disconnect for
                // this mac.
                parsers.put(mac, new BrainWavePacketParser(dataListener, BleManager.this, mac));
            }
            ByteConsumer parser = parsers.get(mac);
            if (parser != null)
            {
                // Bytes are fed one at a time in arrival order. The parser keeps its state between
                // notifications, so a packet may span several of them. The result of feedByte is
                // not used here.
                for (byte b : characteristic.getValue())
                {
                    parser.feedByte(b);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {

        }
    };

    /**
     * 打开或关闭通知监听
     */
    public final void enableNotification(boolean enabled, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // If either argument is null, nothing is written and no listener is called.
        if (gatt != null && characteristic != null)
        {
            gatt.setCharacteristicNotification(characteristic, enabled);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuids.descriptorUuid);
            if (enabled)
            {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            else
            {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            // The connection counts as complete only once the descriptor write has been accepted.
            // A refused write is reported as a failed connection.
            boolean value = gatt.writeDescriptor(descriptor);
            if (!value)
            {
                // 连接失败，断开连接，并进行回调，等待

                gatt.disconnect();
                gatt.close();
                if (!TextUtils.isEmpty(connectingAddress) && connectingAddress.equals(gatt.getDevice().getAddress()))
                {
                    connectingAddress = "";
                }
                BlueConnectDevice failedDevice = connectedDevices.remove(gatt.getDevice().getAddress());
                connectListener.onConnectFailed(failedDevice);
            }
            else
            {
                LogUtil.logError(getTag(), " 打开通知监听");
                // 连接完成，清空正在连接的地址
                connectingAddress = "";
                // The limit is checked only after notifications are enabled. Example: with
                // maxConnections 1, two devices can both reach this point. The second sees size 2
                // and is dropped as a failed connection.
                if (connectedDevices.size() >= maxConnections)
                {
                    // Reaching the limit stops scanning, which also clears scannedDevices and
                    // pendingDevices. After a later disconnect, the next scan therefore starts
                    // from an empty candidate list.
                    if (scanning)
                    {
                        stopScan();
                    }
                    if (connectedDevices.size() > maxConnections)
                    {
                        gatt.disconnect();
                        gatt.close();
                        BlueConnectDevice blueConnectDevice = connectedDevices.remove(gatt.getDevice().getAddress());
                        // Dropping it from pendingDevices as well lets a later round pick this
                        // device again, even when no scan was running and stopScan did not clear
                        // the map.
                        pendingDevices.remove(gatt.getDevice().getAddress());
                        //超过连接上限，断开该设备
                        connectListener.onConnectFailed(blueConnectDevice);
                    }
                    else
                    {
                        if (connectListener != null)
                        {
                            String address = gatt.getDevice().getAddress();
                            connectListener.onConnectSuccess(connectedDevices.get(address));
                        }
                    }
                }
                else
                {
                    if (connectListener != null)
                    {
                        String address = gatt.getDevice().getAddress();
                        connectListener.onConnectSuccess(connectedDevices.get(address));
                    }
                    // Still below the limit, so go straight on to the next scanned device.
                    connectNextDevice();
                }
            }
        }
    }

    /**
     * Both listeners are set from outside. dataListener is handed to a parser only when that
     * parser is created, so setting it later affects only addresses that have no parser yet.
     */
    public OnConnectListener connectListener;
    public EEGPowerDataListener dataListener;

    /**
     * True from the constructor until release unregisters the receiver. It keeps a second release
     * from unregistering again.
     */
    public boolean receiverRegistered;

    /** 释放所有对象 */
    public void release()
    {
        // 停止扫描
        stopScan();
        // 关闭所有连接
        if (gatts != null)
        {
            if (LogUtil.debugEnabled)
            {
                Log.i("####", "=======断开蓝牙连接======");
            }
            // Iterating a synchronizedMap's key set requires holding the map's own lock. This also
            // makes callbacks that remove entries wait until the loop ends.
            synchronized (gatts)
            {
                for (String key : gatts.keySet())
                {
                    BluetoothGatt gatt = gatts.get(key);
                    if (gatt != null)
                    {
                        // Only close is called here. No listener callback is sent for devices
                        // dropped this way.
                        gatt.close();
                    }
                }
            }
            gatts.clear();
        }
        // 清除数据解析器
        parsers.clear();
        // 清除连接的设备
        connectedDevices.clear();
        // 清除扫描的设备
        scannedDevices.clear();
        // 清除连接队列的设备
        pendingDevices.clear();
        // 注销蓝牙状态变化的广播
        if (receiverRegistered)
        {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
            receiverRegistered = !receiverRegistered;
        }
        // Clearing the singleton makes this object unreachable through getInstance.
        instance = null;
        scanRequested = false;
        // Cleared last, so a later connectNextDevice on this object is not blocked by an attempt
        // whose GATT release has just closed.
        connectingAddress = "";
    }

    /**
     * Handler 做延迟
     */
    public final class ConnectHandler
        extends Handler
    {
        public ConnectHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case BluetoothProfile.STATE_CONNECTED:
                    // If the device disconnected during the 500 ms delay, its GATT is gone and
                    // nothing happens.
                    BluetoothGatt bluetoothGatt = gatts.get(msg.obj);
                    // 当开始搜索到服务，失败返回
                    if (bluetoothGatt != null && !bluetoothGatt.discoverServices())
                    {
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                        // msg.obj is the address String set in onConnectionStateChange, so equals
                        // against connectingAddress and the map lookups match the same key.
                        if (!TextUtils.isEmpty(connectingAddress) && connectingAddress.equals(msg.obj))
                        {
                            connectingAddress = "";
                        }
                        BlueConnectDevice failedDevice = connectedDevices.remove(msg.obj);
                        //当获取服务失败的时候判断是否是正在连接的设备，是就进行取消
                        connectListener.onConnectFailed(failedDevice);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * 处理蓝牙状态改变
     */
    public class StateReceiver
        extends BroadcastReceiver
    {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any exception from startScan is caught and printed, so it does not escape onReceive.
            try
            {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
                {
                    // A missing extra yields 0, which is not STATE_ON, so nothing happens.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                    // 蓝牙打开后，如之前请求过扫描则重新扫描
                    if (state != BluetoothAdapter.STATE_OFF && state == BluetoothAdapter.STATE_ON && scanRequested)
                    {
                        startScan();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Field initialisers run before the constructor body, so the receiver already exists when the
     * constructor registers it. Only release sets it back to null.
     */
    public volatile StateReceiver stateReceiver = new StateReceiver();

    /**
     * A fixed tag used for every LogUtil message of this class.
     */
    public static String getTag()
    {
        return "O8\u3007oO8\u300788";
    }
}
