/*
 * Tests AndroidStreamConnector on Robolectric's shadow Bluetooth adapter. connector registers a
 * named remote device and builds a connector from its btspp URI, socket reads the connector's
 * private socket field, and mode stores the "connect-mode" preference. The tests cover connecting,
 * reading, writing, the pause before a reconnect, read buffer handling, how the socket is chosen,
 * rejected calls, and the low-energy factory's fallback.
 */
package com.ixrilia.zc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidStreamConnectorTest {
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled before each test, because the disabled-adapter case must be switched off on
        // purpose.
        shadowOf(adapter).setEnabled(true);
    }

    private IStreamConnector connector(String hex, String name) {
        // Reverses TransferUri: a colon goes after every pair except the last, so "a0a1a2a3a4a5"
        // becomes "A0:A1:A2:A3:A4:A5".
        String address = hex.replaceAll("(..)(?!$)", "$1:").toUpperCase();
        // The name matters because the connect-mode test expects the service UUID to follow it.
        shadowOf(adapter.getRemoteDevice(address)).setName(name);
        return AndroidStreamConnector.createInstance("btspp://" + hex + ";authenticate=false;encrypt=false;master=false", name);
    }

    static BluetoothSocket socket(IStreamConnector c) {
        return ReflectionHelpers.getField(c, "socket");
    }

    private static void mode(int mode) {
        // Stored as a string because AndroidLibUtil.getIntSharedPreference parses a string; commit
        // writes it before the next connect reads it.
        PreferenceManager.getDefaultSharedPreferences(AndroidLibUtil.getApplication()).edit()
                .putString("connect-mode", "" + mode).commit();
    }

    @Test
    public void connectsReadsWritesDisconnectsAndWaitsBeforeReconnect() throws Exception {
        IStreamConnector c = connector("a0a1a2a3a4a5", "Ixrilia JS1");
        c.connect();
        BluetoothSocket socket = socket(c);
        assertEquals("A0:A1:A2:A3:A4:A5", socket.getRemoteDevice().getAddress());
        ShadowBluetoothSocket shadow = shadowOf(socket);
        // The first byte, 2, is the payload length, so read(null) is expected to return the length
        // byte plus both payload bytes in an array of exactly three.
        shadow.getInputStreamFeeder().write(new byte[] {2, 7, 9});
        assertArrayEquals(new byte[] {2, 7, 9}, c.read(null));
        c.write(new byte[] {5, 6});
        byte[] sent = new byte[2];
        // readFully blocks until both written bytes come out of the sink.
        new DataInputStream(shadow.getOutputStreamSink()).readFully(sent);
        assertArrayEquals(new byte[] {5, 6}, sent);

        c.disconnect();
        assertFalse(c.isConnected());
        assertFalse(socket.isConnected());
        // Even after the clock is moved 4000 ms, the test expects the reconnect to take from 990
        // ms up to but not including 4000 ms, measured with System.nanoTime.
        ShadowSystemClock.advanceBy(Duration.ofMillis(4000));
        long start = System.nanoTime();
        c.connect();
        long waited = (System.nanoTime() - start) / 1000000;
        assertTrue(c.isConnected());
        assertTrue("waited " + waited, waited >= 990 && waited < 4000);
    }

    @Test
    public void readMasksLengthReusesLargeBufferAndEndsWithNull() throws Exception {
        IStreamConnector c = connector("a1a1a2a3a4a5", "Ixrilia JS1");
        c.connect();
        byte[] packet = new byte[201];
        // (byte) 200 is -56 when signed, so the expected 201-byte result shows the length is read
        // as unsigned 200 plus the length byte.
        packet[0] = (byte) 200;
        packet[200] = 42;
        shadowOf(socket(c)).getInputStreamFeeder().write(packet);
        shadowOf(socket(c)).getInputStreamFeeder().write(new byte[] {1, 3});
        // A 10-byte buffer cannot hold 201 bytes, so a new, larger array is expected.
        assertArrayEquals(packet, c.read(new byte[10]));
        byte[] buffer = new byte[4];
        // Packet {1, 3} fits, so the same array comes back with its last two bytes untouched.
        assertSame(buffer, c.read(buffer));
        assertArrayEquals(new byte[] {1, 3, 0, 0}, buffer);
        shadowOf(socket(c)).getInputStreamFeeder().close();
        // At the end of the stream read is expected to return null.
        assertNull(c.read(buffer));
    }

    @Test
    public void connectModeIsReadAtEachConnect() throws Exception {
        mode(5);
        IStreamConnector secure = connector("a2a1a2a3a4a5", "Ixrilia JS1");
        secure.connect();
        BluetoothDevice any = adapter.getRemoteDevice("A2:A1:A2:A3:A4:A5");
        // In mode 5 the socket is expected to be the one that the device's
        // createRfcommSocketToServiceRecord returns, whatever UUID is asked for.
        assertSame(any.createRfcommSocketToServiceRecord(UUID.randomUUID()), socket(secure));

        mode(0);
        IStreamConnector js1d = connector("a3a1a2a3a4a5", "Ixrilia JS1 D");
        IStreamConnector other = connector("a4a1a2a3a4a5", "Ixrilia JS2");
        js1d.connect();
        other.connect();
        // In mode 0 the name picks the UUID: "Ixrilia JS1 D" and "Ixrilia JS2" are expected to get
        // different ones, read from the socket's private mUuid.
        assertEquals("00001101-0000-1000-8000-00805f9b34fb", uuid(js1d));
        assertEquals("8e1f0cf7-508f-4875-b62c-fbb67fd34812", uuid(other));

        for (int m = 2; m <= 4; m++) {
            mode(m);
            // Each mode gets its own address, such as a5a1a2a3a4a2 for mode 2, so no two
            // connectors share a remote device; modes 2 to 4 must fail and stay disconnected.
            IStreamConnector legacy = connector("a5a1a2a3a4a" + m, "Ixrilia JS1");
            assertThrows(IOException.class, legacy::connect);
            assertFalse(legacy.isConnected());
        }
    }

    private static String uuid(IStreamConnector c) {
        return ReflectionHelpers.<ParcelUuid>getField(socket(c), "mUuid").toString();
    }

    @Test
    public void rejectsSecondConnectDisabledAdapterAndOtherUris() throws Exception {
        // A URI that is not btspp gives no connector.
        assertNull(AndroidStreamConnector.createInstance("hid://gamepad/", "x"));
        IStreamConnector c = connector("a6a1a2a3a4a5", "Ixrilia JS1");
        c.connect();
        // A second connect must throw and must leave the first connection up.
        assertThrows(IOException.class, c::connect);
        assertTrue(c.isConnected());

        IStreamConnector off = connector("a7a1a2a3a4a5", "Ixrilia JS1");
        shadowOf(adapter).setEnabled(false);
        assertThrows(IOException.class, off::connect);
        assertFalse(off.isConnected());
    }

    @Test
    public void lowEnergyFactoryFindsNoVendorSdk() {
        String uri = "btspp://a8a1a2a3a4a5;authenticate=false;encrypt=false;master=false";
        // Under Robolectric the factory reports STANDARD_ANDROID and is expected to build nothing
        // for a valid URI, for a null URI, or with the adapter off.
        assertEquals(LowEnergyConnectorFactory.DeviceType.STANDARD_ANDROID, LowEnergyConnectorFactory.getDeviceType());
        assertNull(LowEnergyConnectorFactory.createInstance(uri, "x"));
        assertNull(LowEnergyConnectorFactory.createInstance(null, "x"));
        shadowOf(adapter).setEnabled(false);
        assertNull(LowEnergyConnectorFactory.createInstance(uri, "x"));
    }
}
