/*
 * Two static device checks: whether a network connection is up or coming up, and whether Bluetooth
 * is switched on.
 */
package com.ralnelio.app.CasaAliaga.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network the info is null, and the result is false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth returns a null adapter, which counts as disabled.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
}
