/*
 * Hands the device searches the platform's default Bluetooth adapter.
 */
package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;

class AndroidDeviceFactory {
	static BluetoothAdapter getBluetoothAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}
}
