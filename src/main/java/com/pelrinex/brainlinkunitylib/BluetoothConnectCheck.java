/*
 * Returns true only when scanning can proceed. Otherwise it starts exactly one prompt, for the
 * first missing requirement in a fixed order: permissions, then the Bluetooth switch, then
 * location. Each false return leaves the retry to the activity's result callback.
 */
package com.pelrinex.brainlinkunitylib;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

/**
 * What scanning needs before the service is bound: the runtime permissions, Bluetooth on and
 * location on. The first that is missing is asked for, and MainActivity's result handlers try
 * again.
 */
public class BluetoothConnectCheck {

    public static boolean checkPermissionAndGps(Activity activity) {
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // One missing permission is enough to request the whole array again, not just the missing
        // one.
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // The number is only the request code that identifies this prompt in the
                // permission result callback.
                activity.requestPermissions(permissions, 4485);
                return false;
            }
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 4483);
            return false;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network location provider being on is enough to pass.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 4484);
            return false;
        }
        return true;
    }
}
