/*
 * Extends the Unity player activity with public methods that store whitelist settings and start a
 * scan through BluetoothService. Settings go into fields first. connectBluetooth then either binds
 * the service, which pushes the settings and scans once onServiceConnected runs, or pushes them
 * and scans at once if already bound. Binding happens only when
 * BluetoothConnectCheck.checkPermissionAndGps returns true, and it is retried when a permission or
 * activity result with a handled request code arrives. mBluetoothBinder is the shared handle: null
 * until connected, and null again after disconnection.
 */
package com.pelrinex.brainlinkunitylib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity  {

    /**
     * Starts this activity from any context.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    private BluetoothService.BluetoothBinder mBluetoothBinder;
    /**
     * Hold the last settings, which are pushed to the binder on every scan request, so the setters
     * only take effect at the next connectBluetooth call.
     */
    private boolean isFormNet;
    private String whiteList,appCode;

    /**
     * Time of the last back press in epoch milliseconds, 0 before the first press.
     */
    private long mBackPressed;
    private static final int TIME_EXIT = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * 根据提供的白名单搜索设备进行连接
     */
    public void connectBluetooth() {
        // Before binding, the settings are pushed inside onServiceConnected instead, since the
        // binder does not exist yet.
        if (mBluetoothBinder==null){
            initService();
        }else{
            if (isFormNet){
                mBluetoothBinder.setAppCode(appCode,whiteList);
            }else {
                mBluetoothBinder.setWhiteList(whiteList);
            }
            mBluetoothBinder. startScan();
        }
    }

    /**
     * 获取连接设备数量
     */
    public int getConnectSize(){
        // Reports 0 while no service is bound.
        if (mBluetoothBinder==null){
            return 0;
        }else {
            return mBluetoothBinder.getConnectSize();
        }
    }

    /**
     * 根据自定义的白名单搜索设备进行连接
     * @param whiteList 白名单，多项用","分隔
     */
    public void setWhiteList(String whiteList){
        isFormNet=false;
        this.whiteList=whiteList;
    }
    /**
     * 通过appCode从服务获取白名单，在连接之前调用
     * @param appCode 应用码
     * @param deflautWhiteList 默认白名单（当从服务通过appCode获取白名单失败时可以用这个白名单连接）
     */
    public void setAppCode(String appCode,String deflautWhiteList){
        isFormNet=true;
        this.appCode=appCode;
        this.whiteList=deflautWhiteList;
    }
    /**
     * 绑定蓝牙服务，绑定成功后开始搜索
     */
    void initService() {
        // When the check returns false nothing is bound, and a later result callback calls this
        // method again.
        if (BluetoothConnectCheck.checkPermissionAndGps(this)){
            // Unbinding the previous connection first keeps at most one binding per activity.
            if (mServiceConnection != null) {
                unbindService(mServiceConnection);
            }
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The cast works because the service runs in this process and returns its own
                    // BluetoothBinder object.
                    mBluetoothBinder = (BluetoothService.BluetoothBinder) service;
                    if (isFormNet){
                        mBluetoothBinder.setAppCode(appCode,whiteList);
                    }else {
                        mBluetoothBinder.setWhiteList(whiteList);
                    }
                    mBluetoothBinder. startScan();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing the handle makes the next connectBluetooth bind again.
                    mBluetoothBinder = null;
                }
            };
            Intent intent = new Intent(this, BluetoothService.class);
            // BIND_AUTO_CREATE creates the service if needed, so its onCreate sets up the manager
            // before onServiceConnected delivers the binder.
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

  
    }

    private ServiceConnection mServiceConnection;

    @Override
    protected void onDestroy() {
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Any result for request code 4485 retries binding, whatever was granted, and the check in
        // initService decides again.
        if (requestCode == 4485) {
            initService();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes 4483 and 4484 both retry binding regardless of resultCode.
        switch (requestCode) {
            case 4483:
                initService();
                break;
            case 4484:
                initService();
                break;
            default:
                break;
        }
    }

    /**
     * 监听按键实现双击退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example with TIME_EXIT 2000: a press at 10000 ms after one at 0 shows the toast and
        // stores 10000. A press at 11500 is 1500 ms later, so the activity finishes. The event
        // still goes to the superclass in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - mBackPressed > TIME_EXIT) {
                Toast.makeText(this, "再点击一次返回退出程序", Toast.LENGTH_SHORT).show();
                mBackPressed = System.currentTimeMillis();
            } else {
                finish();
            }

        }
        return super.onKeyDown(keyCode, event);
    }
}
