/*
 * Exercises the Bluetooth and input device search under Robolectric. It seeds bonded devices,
 * broadcasts ACTION_FOUND intents and registers input devices, then checks which connectors the
 * search lists. Bluetooth entries become AndroidStreamConnector objects with btspp URIs, and
 * gamepad or alphabetic keyboard inputs become AndroidHidEventAdapter objects with hid URIs.
 * Results are compared as sorted strings of class, name and URI, so the search's own list order
 * does not matter.
 */
package com.ixrilia.zc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;

import com.ixrilia.internal.AndroidLibUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class SamsungLEDeviceSearchTest {
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled before each search is built, since the first test expects discovery to be
        // running right after construction.
        shadowOf(adapter).setEnabled(true);
    }

    private static BluetoothDevice device(String address, String name, int type) {
        return named(ShadowBluetoothDevice.newInstance(address), name, type);
    }

    private static BluetoothDevice named(BluetoothDevice device, String name, int type) {
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    /**
     * Idling the main looper lets the registered receivers handle the broadcast before the test
     * goes on.
     */
    private static void found(BluetoothDevice device) {
        AndroidLibUtil.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void input(int id, String name, int sources, int keyboardType) {
        InputManager im = AndroidLibUtil.getApplication().getSystemService(InputManager.class);
        shadowOf(im).addInputDevice(new InputDevice.Builder().setId(id).setName(name)
                .setSources(sources).setKeyboardType(keyboardType).build());
    }

    /**
     * Passes null to findDevices and then reads the connector list that the search built.
     */
    private static List<String> find(SamsungLEDeviceSearch search) {
        search.findDevices(null);
        List<String> list = new ArrayList<>();
        for (IStreamConnector c : search.getStreamConnectorList()) {
            list.add(c.getClass().getSimpleName() + " " + c.getName() + " " + c.getUri());
        }
        Collections.sort(list);
        return list;
    }

    @Test
    public void listsPairedFoundAndHidDevicesAndTheListedConnectorConnects() throws Exception {
        // A bonded device named Headset must not appear in the result, while the other bonded
        // device is listed.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                named(adapter.getRemoteDevice("B0:00:00:0A:0B:0C"), "Ixrilia JS1 D", 1), device("B0:00:00:00:00:02", "Headset", 1))));
        SamsungLEDeviceSearch search = new SamsungLEDeviceSearch();
        assertTrue(adapter.isDiscovering());
        found(device("B0:00:00:00:00:03", "Ixrilia JS1", 1));
        input(7, "Pad", InputDevice.SOURCE_GAMEPAD, 0);
        input(8, "Keys", InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);

        // Bluetooth names end with the last six hex digits of the address in parentheses, and URIs
        // hold the lowercased address without colons followed by these fixed options.
        String tail = ";authenticate=false;encrypt=false;master=false";
        assertEquals(Arrays.asList(
                "AndroidHidEventAdapter Keys(8) hid://keyboard/",
                "AndroidHidEventAdapter Pad(7) hid://gamepad/",
                "AndroidStreamConnector Ixrilia JS1 D(0A0B0C) btspp://b000000a0b0c" + tail,
                "AndroidStreamConnector Ixrilia JS1(000003) btspp://b00000000003" + tail), find(search));

        // Only the connector for the bonded device is connected, and it must report itself
        // connected.
        for (IStreamConnector c : search.getStreamConnectorList()) {
            if (c.getName().startsWith("Ixrilia JS1 D")) {
                c.connect();
                assertTrue(c.isConnected());
            }
        }
    }

    @Test
    public void foundDevicesReplaceEarlierEntriesAndFiltersApply() {
        // The bonded device with a null name must be left out.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device("B1:00:00:00:00:01", "Ixrilia Old", 1), device("B1:00:00:00:00:02", null, 1))));
        SamsungLEDeviceSearch search = new SamsungLEDeviceSearch();
        // Finding the address of a bonded device again replaces its name with the new one.
        found(device("B1:00:00:00:00:01", "Ixrilia New", 1));
        found(device("B1:00:00:00:00:03", "Ixrilia A", 1));
        // A second find for the same address keeps the last name, trimmed of its spaces.
        found(device("B1:00:00:00:00:03", " Ixrilia B ", 1));
        // A device of type 2 must not be listed.
        found(device("B1:00:00:00:00:04", "Ixrilia LE", 2));
        input(1, "Ixrilia Pad", InputDevice.SOURCE_GAMEPAD, 0);
        input(2, "Touch", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_TOUCHSCREEN, 0);
        input(3, "Numpad", InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        input(4, "Ixrilia Keys", InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);

        // None of the four input devices is listed, so only the two Bluetooth entries remain.
        List<String> list = find(search);
        assertEquals(2, list.size());
        assertTrue(list.get(0).startsWith("AndroidStreamConnector Ixrilia B(000003) "));
        assertTrue(list.get(1).startsWith("AndroidStreamConnector Ixrilia New(000001) "));
    }
}
