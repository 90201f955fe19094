/*
 * Builds the list of stream connectors for a device search. A broadcast receiver collects devices
 * reported by Bluetooth discovery into leDeviceList. findDevices merges those devices over the
 * adapter's bonded devices by address and turns each one whose name has the checked prefix into a
 * low-energy or plain stream connector. It then adds HID gamepads and alphabetic keyboards from
 * the input device list. The constructor registers the receiver and starts discovery, so
 * leDeviceList fills in the background while findDevices only reads it.
 */
package com.ixrilia.zc;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

/**
 *  Searches for Ixrilia devices. Devices found by LE discovery are kept in a list of their own
 *  and replace the bonded devices with the same address, so the candidates come from the
 *  discovery rather than only from the bonded list. HID gamepads and keyboards are added as well.
 */
public class SamsungLEDeviceSearch extends AndroidDeviceSearch {
    private static final String TAG = "SamsungLEDeviceSearch";
    /**
     * Holds one entry per address; a later broadcast for an address already present replaces the
     * stored object in place.
     */
    private ArrayList<BluetoothDevice> leDeviceList = new ArrayList<BluetoothDevice>();
    public SamsungLEDeviceSearch() {
        super();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        // The filter covers both actions that the receiver handles: a found device and the end of
        // discovery.
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // If no application is known, the current activity's application is used, so an activity
        // must have been set with IxriliaActivityManager by then.
        Application app = AndroidLibUtil.getApplication();
        if (app == null) {
            app = IxriliaActivityManager.getActivity().getApplication();
        }
        // Registering on the Application context ties the receiver to the application rather than
        // to a single activity's lifetime.
        app.registerReceiver(mBroadcastReceiver, filter);

        leDeviceList.clear();
        adapter.startDiscovery();
        Log.i(TAG, "===== SamsungLEDeviceSearch created =====");
    }

    @Override
    public void findDevices(IProgressMonitor monitor) {
        // A new discovery starts only when none is running. When nothing has been found yet, the
        // thread waits one second so that broadcasts can arrive before the list is read. An
        // interruption is only printed and the search goes on.
        if(!adapter.isDiscovering()) {
            adapter.startDiscovery();
            if(leDeviceList.size() == 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // A new Vector is made on each call, so connectors from an earlier call are not kept.
        this.streamConnectorList = new Vector();
        if (adapter != null) {

            // The set is rebuilt on each call: bonded devices are added first and the discovered
            // devices are then merged over them.
            deviceList = new HashSet<BluetoothDevice>();
            deviceList.addAll(adapter.getBondedDevices());
            for (BluetoothDevice btDevice : leDeviceList) {
                boolean found = false;
                for (BluetoothDevice oldDevice : deviceList) {
                    if (oldDevice.getAddress().equals(btDevice.getAddress())) {
                        deviceList.remove(oldDevice);
                        deviceList.add(btDevice);
                        found = true;
                        // The break right after the set is changed stops the iteration, so the
                        // loop never steps on through the modified set.
                        break;
                    }

                }

                if(!found) {
                    deviceList.add(btDevice);
                }
            }
            for (BluetoothDevice btDevice : deviceList) {
                isSearching = true;
                // The address is the fallback name. A null name, or one that trims to empty such
                // as "  ", leaves the address in place.
                String friendlyName = btDevice.getAddress();
                String tmpFriendlyName = btDevice.getName();
                Log.d(TAG, "friendlyName="+tmpFriendlyName);
                if(tmpFriendlyName != null){
                    tmpFriendlyName = tmpFriendlyName.trim();
                    if(tmpFriendlyName.length()>0)
                        friendlyName = tmpFriendlyName;

                }

                // Because a blank name falls back to the address, only devices that report a name
                // with this prefix become connectors.
                if (friendlyName.startsWith("Ixrilia")) {
                    String btUri = btDevice.getAddress().toLowerCase();
                    // Characters at indexes 14 to 19 of the transferred lower-case address are
                    // upper-cased and appended in parentheses. The transferred string must
                    // therefore be at least 20 characters long, or substring throws.
                    String middle = TransferUri(btUri).substring(14, 20).toUpperCase();
                    friendlyName = (friendlyName + "(" + middle + ")");
                    IStreamConnector streamConnector = LowEnergyConnectorFactory.createInstance(TransferUri(btUri), friendlyName);
                    // When the low-energy factory returns null, a plain AndroidStreamConnector is
                    // made with the same name and URI.
                    if (streamConnector == null) {
                        streamConnector = new AndroidStreamConnector(friendlyName, TransferUri(btUri));
                    }
                    streamConnectorList.addElement(streamConnector);
                }
            }
        }

        // add the HID gamepads and keyboards, skipping the Ixrilia devices
        int[] deviceIds = InputDeviceZC.getDeviceIds();
        for(int idx = 0; idx < deviceIds.length; idx++){
            InputDeviceZC device = InputDeviceZC.getDevice(deviceIds[idx]);
            if(device == null){
                Log.i(TAG, "InputDevice for id="+deviceIds[idx]+" not found");
                continue;
            }
            // The class bits are masked off, so only the device-specific source bits are tested
            // below.
            int sources = device.getSources() & ~InputDeviceZC.SOURCE_CLASS_MASK;
            // A gamepad or joystick counts only on API 12 or later and only with no touchscreen
            // bits. Because this is an else-if, a device that matches both tests gets a gamepad
            // adapter only.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
                    && (sources & (InputDeviceZC.SOURCE_GAMEPAD | InputDeviceZC.SOURCE_JOYSTICK)) != 0
                    && (sources & InputDeviceZC.SOURCE_TOUCHSCREEN) == 0) {
                String friendlyName = device.getName();
                if (!friendlyName.startsWith("Ixrilia")) {
                    // The device id is appended so that two devices with the same name stay
                    // distinct, for example "Pad(5)".
                    streamConnectorList.add(new AndroidHidEventAdapter(device.getId(), friendlyName
                            + "(" + device.getId() + ")", "hid://gamepad/"));
                }

            }else if( (sources & InputDeviceZC.SOURCE_KEYBOARD) != 0
                    && device.getKeyboardType() == InputDeviceZC.KEYBOARD_TYPE_ALPHABETIC) {
                String friendlyName = device.getName();
                if (!friendlyName.startsWith("Ixrilia")) {
                    streamConnectorList.add(new AndroidHidEventAdapter(device.getId(), friendlyName
                            + "(" + device.getId() + ")", "hid://keyboard/"));
                }

            }
        }

        // Cleared after both stages; it is set only inside the Bluetooth loop, so with no devices
        // it never becomes true.
        isSearching = false;
    }


    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only devices whose getType() returns 1 are collected.
                if (device.getType() == 1) {
                    Log.i(TAG, "Found device addr=" + device.getAddress()
                            + " name=" + device.getName() + " service="
                            + device.getUuids());
                    int i;
                    // When the loop ends without a break, i equals the list size, and the check
                    // below appends the device as new.
                    for (i = 0; i < leDeviceList.size(); i++) {
                        BluetoothDevice tmpDevice = leDeviceList.get(i);
                        if (tmpDevice.getAddress().equals(device.getAddress())) {
                            Log.i(TAG, "This device was already found");
                            leDeviceList.set(i, device);
                            break;
                        }
                    }
                    if (i >= leDeviceList.size()) {
                        Log.i(TAG, "Add to devicelist");
                        leDeviceList.add(device);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(TAG, "Discovery finished!");
            }
        }
    };

}
