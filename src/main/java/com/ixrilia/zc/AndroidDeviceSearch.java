package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;
import java.util.Vector;

/**
 * Base of the device searches: findDevices fills streamConnectorList with a connector for each
 * device found.
 */
public abstract class AndroidDeviceSearch {
	protected BluetoothAdapter adapter = AndroidDeviceFactory.getBluetoothAdapter();
	protected Vector<IStreamConnector> streamConnectorList = new Vector<IStreamConnector>();
	protected Set<BluetoothDevice> deviceList;
	protected boolean isSearching;

	public abstract void findDevices(IProgressMonitor monitor);

	/**
	 * The connectors that the last findDevices found.
	 */
	public Vector<IStreamConnector> getStreamConnectorList() {
		return streamConnectorList;
	}

	/**
	 * Turns a Bluetooth address such as "00:11:22:AA:BB:CC" into
	 * "btspp://001122aabbcc;authenticate=false;encrypt=false;master=false".
	 */
	protected static String TransferUri(String address) {
		return "btspp://" + address.replace(":", "").toLowerCase() + ";authenticate=false;encrypt=false;master=false";
	}
}
