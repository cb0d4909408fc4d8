/*
 * Keeps Bluetooth classic connections to bonded devices whose names match targetNames, up to
 * maxConnections at a time. start() sets enabled and calls scanBondedDevices, which fills the
 * pending queue; connectNext then hands the queue head to a ConnectTask on the executor. Each task
 * opens an RFCOMM socket, records it in deviceMap and socketMap, chains connectNext, then blocks
 * in readStream feeding bytes to a per-address ByteConsumer until the link ends. An empty queue
 * schedules a rescan after 6 seconds, so scanning repeats until stopScan clears the handler. A
 * shared instance comes from getInstance, and release tears it down.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import app.connection.ClassicConnection;
import app.log.LogUtil;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;

import eeg.protocol.decode.BrainWavePacketParser;
import eeg.protocol.decode.ByteConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BlueConnectManager implements ClassicConnection {
	
	/**
	 * Read and written in getInstance's double-checked locking; release sets it to null so the
	 * next getInstance call builds a new manager.
	 */
	public static volatile BlueConnectManager instance;
	
	public BluetoothAdapter bluetoothAdapter;
	
	/**
	 * Created on the constructing thread's Looper, so the delayed rescans posted by connectNext
	 * run on that thread.
	 */
	public Handler handler = new Handler();
	
	public Context context;
	
	//eeg接收数据
	public EEGPowerDataListener eegPowerDataListener;
	
	//执行任务线程池
	public ExecutorService executor = Executors.newCachedThreadPool();

	//待连接的设备
	public List<BlueConnectDevice> devices = new CopyOnWriteArrayList<>();

	//已连接的设备
	public Map<String, BluetoothDevice> deviceMap = new ConcurrentHashMap<>();

	//已连接设备的socket
	public Map<String,BluetoothSocket> socketMap = new ConcurrentHashMap<>();

	//最大连接数
	public int maxConnections = 1;

	//连接过程监听器
	public OnConnectListener connectListener;

	//蓝牙状态接收器
	public volatile StateReceiver stateReceiver = new StateReceiver();
	
	//应用是否开启
	public boolean enabled = false;


	/**
	 * One decoder per device address, added by readStream on the first read only when
	 * eegPowerDataListener is set; closeAllConnections clears it.
	 */
	public Map<String,ByteConsumer> decoderMap = new ConcurrentHashMap<>();

	//需要对接的设备名称列表
	public List<String> targetNames = new ArrayList<>();
	
	/**
	 * Stops start() from starting the scan chain twice; stopScan and release reset it.
	 */
	public boolean started = false;
	
	/**
	 * Registers StateReceiver for adapter state changes with the given context; receiverRegistered
	 * records this so release unregisters it only once.
	 */
	public BlueConnectManager(Context context) {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.context = context;
		if (stateReceiver  == null) {
			stateReceiver = new StateReceiver();
		}
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		this.context.registerReceiver(stateReceiver, filter);
		receiverRegistered = true;
	}
	
	public boolean receiverRegistered;

	/**
	 * The context is only used when no instance exists; with no instance and a null context it
	 * returns null, and once built the argument is ignored.
	 */
	public static BlueConnectManager getInstance(Context context) {
		if (instance  == null) {
			if(context == null) return null;
			synchronized (BlueConnectManager.class) {
				if (instance  == null) {
					instance = new BlueConnectManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Reads the queue head without removing it; ConnectTask removes it on success and
	 * handleConnectFailed on failure. When capacity is full nothing happens and the head waits
	 * until readStream frees a slot.
	 */
	public final void connectNext(){
		// 连接设备
		if(devices.size() > 0){
			BlueConnectDevice device = devices.get(0);
			LogUtil.logError("O8\u3007oO8\u300788.O8\u3007oO8\u300788.O8\u3007oO8\u300788.\u3007Ooo.O8\u3007oO8\u300788.O8\u3007oO8\u300788","开始连接"+device.getName());
			if(maxConnections > deviceMap.size()){
				if(bluetoothAdapter.isDiscovering()){
					bluetoothAdapter.cancelDiscovery();
				}
				if(connectListener != null){
					connectListener.onConnectStart(device);
				}
				ConnectTask task = new ConnectTask(device);
				executor.execute(task);
			}
		}else{
			// An empty queue means nothing left to try, so poll the bonded list again after 6000
			// ms; scanBondedDevices calls back into connectNext, keeping the loop alive.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scanBondedDevices();
				}
			},6000);
		}
	}

	/**
	 * Only pending delayed rescans are dropped; running ConnectTasks and open sockets are not
	 * touched.
	 */
	public void stopScan(){
		started = false;
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * 扫描已绑定的设备，找出符合条件的放入连接队列
	 */
	public void scanBondedDevices(){
		if(!enabled){
			return;
		}
		// closeAllConnections shuts the pool down, so scanning after it needs a fresh executor or
		// execute would be rejected.
		if(executor.isShutdown()){
			executor = Executors.newCachedThreadPool();
		}
		try {
			if(enabled){
				if(bluetoothAdapter.enable()){
					if(maxConnections > deviceMap.size()){
						// Refills only when the queue is empty, so a bonded device is not queued
						// twice while an earlier pass is still being worked through.
						if(devices.size() == 0){
							Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if(!deviceMap.containsKey(device.getAddress())){
									boolean deviceNameMatched = false;
									// 以***结尾的名称按包含匹配，否则按全名匹配
									for (String filterName : targetNames) {
										// Example: filter "EEG***" becomes "EEG" and matches a
										// device named "MyEEG-01" by contains; filter "EEG"
										// matches only a device named exactly "EEG". A null device
										// name can only match through the exact branch.
										if(filterName.endsWith("***")){
											filterName = filterName.replace("***","");
										    if(device.getName() != null && device.getName().contains(filterName)){
										    	deviceNameMatched = true;
										    	break;
											}
										}else{
											if(filterName.equals(device.getName())){
												deviceNameMatched = true;
												break;
											}
										}
									}
									
									if(deviceNameMatched){
										BlueConnectDevice data = new BlueConnectDevice(device);
										devices.add(data);
										LogUtil.logError(getTag(),"发现已绑定设备"+device.getName());
									}
								}
							}
						}
						
						
						// 连接设备
						if(enabled){
							// Called even when nothing matched, so an empty queue still schedules
							// the next 6 s rescan.
							connectNext();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getTag() {
		return "O8\u3007oO8\u300788";
	}

	/**
	 * 关闭所有连接
	 */
	public void closeAllConnections() {
		LogUtil.logError(getTag(),"closeConnect");
		devices.clear();
		decoderMap.clear();
		if(executor != null){
			try {
				// 关闭线程池，不等待未完成的连接任务
				executor.shutdown();
				// A zero timeout returns at once, so any unfinished task is interrupted; reads
				// blocked on sockets end when the sockets are closed below.
				if(!executor.awaitTermination(0, TimeUnit.MILLISECONDS)){
					executor.shutdownNow();
				}
			} catch (InterruptedException e) {
				System.out.println("awaitTermination interrupted: " + e);
				executor.shutdownNow();
			}
		}

		try {
			for (Map.Entry<String, BluetoothSocket> entry : socketMap.entrySet()) {
				BluetoothSocket socket = entry.getValue();
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		socketMap.clear();
		deviceMap.clear();
	}

	/**
	 * 获取已连接设备数
	 */
	public int getConnectedCount(){
		return deviceMap.size();
	}

	public void start(){
		enabled = true;
		if(!started){
			if(bluetoothAdapter == null){
				throw new NullPointerException("device has not bluetooth module!");
			}else{
				if(!bluetoothAdapter.isEnabled()){
					bluetoothAdapter.enable();
				}
				started = true;
				scanBondedDevices();
			}
		}
	}

	/**
	 * Fields keep the socket and streams so the catch block can close whatever was opened before
	 * the failure.
	 */
	public class ConnectTask implements Runnable{
		public BluetoothSocket socket = null;
		public InputStream inputStream = null;
		public OutputStream outputStream  = null;
		public BlueConnectDevice device;

		public ConnectTask(BlueConnectDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			// 用BluetoothSocket连接服务器
			try
			{
				
				BluetoothDevice bluetoothDevice = device.getDevice();
				LogUtil.logError(getTag(),"prepare to connect: " + bluetoothDevice.getAddress()+" "+bluetoothDevice.getName());
				if(enabled){
					// Locking on the class object serializes connects across tasks, so the
					// capacity check and the map inserts happen one task at a time; readStream
					// runs after the lock is released so several links can read at once.
					synchronized (BlueConnectManager.class) {
						// The standard Serial Port Profile UUID.
						final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
						socket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
						if(socket == null){
							handleConnectFailed(BlueConnectManager.this,device);
							return;
						}
						if(connectListener != null){
							connectListener.onConnectting(device);
						}
						// Blocks until linked or throws; an exception goes to the catch, which
						// closes the resources and reports failure.
						socket.connect();

						// 通信管道 java IO
						inputStream = socket.getInputStream();
						outputStream = socket.getOutputStream();

						//检查当前是否需要拒绝连接（若已关闭模块，则拒绝连接；若连接数已满，则拒绝连接）
						if(!enabled || deviceMap.size() >= maxConnections){
							socket.close();
							inputStream.close();
							outputStream.close();
							handleConnectFailed(BlueConnectManager.this,device);
							return;
						}
						//连接成功，加入连接设备列表，并从待连接设备列表中移除
						deviceMap.put(bluetoothDevice.getAddress(), bluetoothDevice);
						socketMap.put(bluetoothDevice.getAddress(), socket);
						devices.remove(device);

						if(connectListener != null){
							connectListener.onConnectSuccess(device);
						}
						// Starts the next queued device while this task still holds the lock; its
						// own task waits for the lock before connecting.
						connectNext();
					}

					// Occupies this worker thread for the whole life of the link.
					readStream(device, inputStream, socket);
				}else{
					handleConnectFailed(BlueConnectManager.this,device);
				}
			}catch(Exception e){
				e.printStackTrace();
				try {
					if(inputStream != null){
						inputStream.close();
					}
					if(outputStream != null){
						outputStream.close();
					}
					if(socket != null){
						socket.close();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				handleConnectFailed(BlueConnectManager.this,device);
			}
		}
	}

	@Override
	public void closeDevice(String mac){
		BluetoothSocket mSocket = socketMap.get(mac);
		if(!BluetoothAdapter.checkBluetoothAddress(mac)){
			return;
		}

		try {
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && mSocket != null && mSocket.isConnected()) {
				mSocket.close();
			} else {
				LogUtil.logError("blue", "closeDevice faield please check bluetooth is enable and the mSocket is connected !");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads one byte at a time and passes each to the device's decoder. The decoder is looked up
	 * once, so without a listener bytes are read and dropped.
	 */
	public final void readStream(BlueConnectDevice device, InputStream inputStream, BluetoothSocket socket){

		try
		{
			String deviceAddress = device.getAddress();
			byte[] datas = new byte[1];
			int num;
			if(!decoderMap.containsKey(deviceAddress)){
				if(eegPowerDataListener != null){
					LogUtil.logError("添加解释器",deviceAddress);
					decoderMap.put(deviceAddress, new BrainWavePacketParser(eegPowerDataListener,this,deviceAddress));
				}
			}

			ByteConsumer consumer = decoderMap.get(deviceAddress);
			while((num = inputStream.read(datas))!=-1){
				if(num > 0){
					if(consumer != null){
						consumer.feedByte(datas[0]);
					}
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The end of the stream is a lost link too, as is a failed read.
			try {
				if(inputStream != null){
					inputStream.close();
				}
				if(socket != null){
					socket.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			// Taken before removal: with maxConnections 1 and one link, isFull is true, and after
			// removing it connectNext starts the next queued device; with spare capacity no new
			// attempt is started here.
			boolean isFull = (maxConnections == deviceMap.size());


			deviceMap.remove(device.getAddress());
			socketMap.remove(device.getAddress());
			devices.remove(device);
			if(connectListener != null){
				connectListener.onConnectionLost(device);
			}
			if(isFull){
				connectNext();
			}
		}
	}

	/**
	 * Closes connections first, then unregisters the receiver and clears the singleton; exceptions
	 * are only printed.
	 */
	public void release(){
		try {
			closeAllConnections();
			started = false;
			if (this.receiverRegistered){
				this.context.unregisterReceiver(this.stateReceiver);
				this.stateReceiver = null;
				this.receiverRegistered = !this.receiverRegistered;
			}
			devices.clear();
			stateReceiver = null;
			instance = null;
			enabled = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Rescans when the adapter turns on; scanBondedDevices does nothing unless start() has set
	 * enabled. STATE_OFF is ignored.
	 */
	public class StateReceiver extends BroadcastReceiver {
		@Override
		@SuppressLint("MissingPermission")
		public void onReceive(Context context, Intent intent)
		{
			try {
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					// The default 0 matches neither case, so a missing extra does nothing.
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
					switch (state) {
						case BluetoothAdapter.STATE_OFF:
							break;
						case  BluetoothAdapter.STATE_ON:
							Log.e(getTag(), "onReceive: 蓝牙打开");
							scanBondedDevices();
							break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}


	/**
	 * Removes the device from the queue so connectNext moves to the next head instead of retrying
	 * it; called from worker threads, sometimes while the class lock is held.
	 */
	public static void handleConnectFailed(BlueConnectManager manager, BlueConnectDevice device) {
		if(device != null){
			manager.devices.remove(device);
		}
		if(manager.connectListener != null){
			manager.connectListener.onConnectFailed(device);
		}

		manager.connectNext();
	}
}
