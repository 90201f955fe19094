/*
 * Opens a Bluetooth RFCOMM link to a device named by a btspp URL, then reads length-prefixed
 * packets from it and writes raw bytes to it. connect() finds the device from the 12 hex digits
 * after the scheme. It then waits out any disconnect of the same address that is less than five
 * seconds old. Next it loads the connect mode into static flags, picks a service UUID and one of
 * three ways to create the socket, and connects. disconnect() closes the streams and socket and
 * records the time against the address in a static table that later connect() calls check. The
 * mode flags and that table are static, so all instances share them, and each connect() rewrites
 * the flags.
 */
package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements IStreamConnector interface for Android Bluetooth HW.
 */
class AndroidStreamConnector implements IStreamConnector {
	/**
	 * Compared with the device's reported name in connect() to choose which UUID to use.
	 */
	static final String DEVICE_NAME_JS1_D = "Ixrilia JS1 D";
	static final String DEVICE_PREFIX = "Ixrilia";
	private final static String TAG = "AndroidStreamConnector";
	// device address -> elapsed realtime of the last disconnect
	private static final ConcurrentHashMap<String, Long>	disconnectedTimeTable = new ConcurrentHashMap<String, Long>(1);
	/**
	 * Five seconds; table entries at least this old are also purged at the start of connect().
	 */
	private static final int MAX_DERAY_TIME_DISCON_TO_CON = 5 * 1000; // msec
	/**
	 * With one attempt the retry sleep in connect() never runs; a larger value would sleep attempt
	 * × 1000 ms before each retry.
	 */
	private static final int MAX_CONNECTION_ATTEMPTS = 1;
	private static final int RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS = 1 * 1000; // 1000 msec
	/**
	 * Set by updateConfiguration(): true only when the SDK level is at least GINGERBREAD_MR1 and
	 * the mode is not legacy.
	 */
	private static boolean mIsAPILevelMoreThan10 = false;
	private static boolean mUuidIsNULL = false;

	/**
	 * Set from the stored connect-mode preference; 5 selects the public secure socket call, 4
	 * selects channel -1 on the constructor route, and 2 to 4 count as legacy.
	 */
	private static int	mConnectMode = 0;

	private String name;
	private String uri;
	private BluetoothAdapter adapter;
	private BluetoothDevice mDevice;
	/**
	 * Non-null from socket creation until cleanup(), even while socket.connect() is still
	 * blocking; isConnected() reports only this.
	 */
	private volatile BluetoothSocket socket;
	private OutputStream os;
	private DataInputStream dis;
	/**
	 * Constructor for registering stream connector.
	 * 
	 * @param name connector name
	 * @param uri target URI to connect
	 */
	AndroidStreamConnector(String name, String uri) {
		this.name = name;
		this.uri = uri;
		this.adapter = AndroidDeviceFactory.getBluetoothAdapter();
	}
	/**
	 * Instantiates a new AndroidStreamConnector instance
	 * 
	 * @param uri resource locator
	 * @param name locally defined (friendly) name to access to the device.
	 * @return a new created object, or null if the URI is not a btspp URI
	 */
	public static IStreamConnector createInstance(String uri, String name) {
		// This prefix check is case-sensitive, while isBtSppUrl() ignores case.
		if (!uri.startsWith("btspp:")) {
			return null;
		}
		return new AndroidStreamConnector(name, uri);
	}

	@Override
	public void connect() throws IOException {
		// A second connect() on an open or half-open connector is refused; call disconnect()
		// first.
		if (socket != null) {
			throw new IOException("illegal state");
		}
		if (getUri() == null) {
			throw new IOException("illegal argument");
		}
		
		// The resolved device is cached, so later connects on this instance do not parse the URI
		// again.
		if (mDevice == null) {
			mDevice = initBluetoothDevice();
			if (mDevice == null) {
				throw new IOException();
			}
		}
		
		{
			// Remove old disconnect timetable
			Iterator<Map.Entry<String, Long> > iterator = disconnectedTimeTable.entrySet().iterator();
			long currentTime = SystemClock.elapsedRealtime();
			while (iterator.hasNext()) {
				// Entries at least five seconds old are dropped, so the table keeps only recent
				// disconnects of any device.
				if (currentTime - iterator.next().getValue().longValue() >= MAX_DERAY_TIME_DISCON_TO_CON) {
					iterator.remove();
				}
			}
			Long discontimeLong = disconnectedTimeTable.get(mDevice.getAddress());
			if (discontimeLong != null) {
				long discontime = discontimeLong.longValue();
				long currentBootTime = SystemClock.elapsedRealtime();
				long estimatedReconnectableTime = currentBootTime - discontime;
				// Example: a disconnect 2000 ms ago gives 2000 < 5000, so the thread sleeps 3000
				// ms.
				if (estimatedReconnectableTime < MAX_DERAY_TIME_DISCON_TO_CON) {
					try {
						// wait until the bluetooth stack settles after a recent disconnect
						Log.i(TAG, "connect() wait for " + (MAX_DERAY_TIME_DISCON_TO_CON - estimatedReconnectableTime) + " sec to make sure bluetooth is stabled");
						Thread.sleep(MAX_DERAY_TIME_DISCON_TO_CON - estimatedReconnectableTime);
					} catch (InterruptedException e) {
						throw new RuntimeException("interrupt:" + e.getMessage());
					}
				}
				// reset disconnected time
				disconnectedTimeTable.remove(mDevice.getAddress());
			}
		}
		try {
			// Must run before the UUID choice below, since it sets the static flags that choice
			// reads; its "illegal mode" RuntimeException becomes IOException in the outer catch.
			updateConfiguration();
			ParcelUuid serviceUuid = null;
			String compareTarget = DEVICE_NAME_JS1_D;
			// JS1 D uses the serial port UUID, other devices the flagged UUID
			if (mDevice.getName().compareTo(compareTarget) != 0) {
				// The UUID stays null only in mode 3, where the API flag is false and mUuidIsNULL
				// is true.
				if (mIsAPILevelMoreThan10 == true || mUuidIsNULL == false) {
					serviceUuid = new ParcelUuid(UUID.fromString("8E1F0CF7-508F-4875-B62C-FBB67FD34812"));
				}
			} else {
				// For this device name the UUID is set only when the API flag is true, so the
				// reflective insecure call is used.
				if (mIsAPILevelMoreThan10 == true) {
					serviceUuid = new ParcelUuid(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				}
			}

			Log.i(TAG, "**** Connecting... ******");
			IOException errorToReport = null;
			int numOfAttempts = 0;
			for (; socket == null && numOfAttempts < MAX_CONNECTION_ATTEMPTS; numOfAttempts++) {
				try {
					if (numOfAttempts > 0) {
						// give the BT stack some rest before we try to reconnect
						try {
							Thread.sleep(numOfAttempts * RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS);
						} catch (InterruptedException e) {
						}
					}

					try {
						// Mode 5 uses the public secure call whatever the API flag says.
						if (mConnectMode == 5) {
							socket = mDevice.createRfcommSocketToServiceRecord(serviceUuid.getUuid());
						} else {
							if (mIsAPILevelMoreThan10 == true) {
								// The insecure factory method is looked up by reflection and used
								// when the SDK level is at least GINGERBREAD_MR1 and the mode is
								// not legacy.
								Method m = mDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] {UUID.class });
								socket = (BluetoothSocket) m.invoke(mDevice, serviceUuid.getUuid());
							} else {
								int channel = 1;
								if(mConnectMode == 4) {
									channel = -1;
								}
								
								// Legacy route: a non-public BluetoothSocket constructor is called
								// through reflection with channel 1, or -1 in mode 4.
								Constructor<BluetoothSocket> constructor = BluetoothSocket.class.getDeclaredConstructor(
										new Class[] {int.class, int.class, boolean.class, boolean.class, BluetoothDevice.class, int.class, ParcelUuid.class });

								constructor.setAccessible(true);
								socket = constructor.newInstance(
										1, -1, false, true, mDevice, channel, serviceUuid);
							}
						}
					} catch (InvocationTargetException e2) {
						// An IOException raised inside the reflected call is rethrown as
						// IOException so the catch below records it; any other failure becomes a
						// RuntimeException and leaves the loop for the outer catch.
						Throwable cause = e2.getCause();
						if(cause != null && cause instanceof IOException) {
							throw new IOException("sock: " + cause.getMessage());	
						} else {
							throw new RuntimeException("sock: " + e2.getMessage());
						}
					} catch (Exception e3) {
						throw new RuntimeException("sock: " + e3.getMessage());
					}
					// Discovery is cancelled first because an active discovery slows RFCOMM
					// connection setup.
					if (adapter.isDiscovering()) {
						adapter.cancelDiscovery();
					}
					socket.connect();
					os = socket.getOutputStream();
					dis = new DataInputStream(socket.getInputStream());
					Log.i(TAG, "**** Connected. ******");
					break;
				} catch (IOException e1) {
					// The error is kept, and the cleanup that follows closes any half-open socket
					// and sets it back to null so the loop can try again.
					errorToReport = e1;
				}

				// Clean up incase of error
				cleanupFinally();
			}
			// Reached only when every attempt failed; the last recorded message is kept if it is
			// non-empty, otherwise a generic one is used.
			if (socket == null) {
				Log.i(TAG, "**** Connect failed. ******");
				if ((errorToReport != null) && (errorToReport.getMessage() != null) && (errorToReport.getMessage().length() > 0)) {
					throw new IOException(errorToReport.getMessage());
				} else {
					throw new IOException("connect failed");
				}
			}
		} catch (IllegalArgumentException e) {
			cleanupFinally();
			throw new IOException("failed:" + e.getMessage());
		} catch (SecurityException e) {
			cleanupFinally();
			throw e;
		} catch (RuntimeException e) {
			cleanupFinally();
			throw new IOException("failed:" + e.getMessage());
		}
	}

	@Override
	public void disconnect() {
		if (socket == null) {
			return;
		}
		try {
			cleanup();
		} catch (IOException ioe) {
			throw rethrowUnchecked(ioe);
		}
		// Recorded only after cleanup succeeds; if cleanup throws, the next connect to this
		// address does not wait.
		disconnectedTimeTable.put(mDevice.getAddress(), Long.valueOf(SystemClock.elapsedRealtime()));
	}

	/**
	 * @see com.ixrilia.zc.IStreamConnector#getName();
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public boolean isConnected() {
		return socket != null;
	}

	@Override
	public byte[] read(byte[] buffer) throws IOException {
		return streamRead(buffer);
	}

	@Override
	public void setAsyncReadListener(IAsyncReadListener listener) throws IOException {
		// Always fails, matching supportsAsyncReading() returning false, so callers must poll
		// read().
		throw new IOException();
	}

	@Override
	public boolean supportsAsyncReading() {
		return false;
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		streamWrite(buffer);
	}

	/**
	 * Closes the input stream, the output stream and then the socket, setting each to null even if
	 * its close fails; at the end the last close error, if any, is thrown.
	 */
	private void cleanup() throws IOException {
		IOException error = null;
		if (dis != null) {
			try {
				dis.close();
			} catch (IOException ioe) {
				error = ioe;
				error.printStackTrace();
			}
			dis = null;
		}
		if (os != null) {
			try {
				os.close();
			} catch (IOException ioe) {
				error = ioe;
				error.printStackTrace();
			}
			os = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ioe) {
				error = ioe;
				error.printStackTrace();
			}
			socket = null;
		}

		if (error != null) {
			throw error;
		}
	}

	/**
	 * Used on connect() failure paths, where a close error must not hide the original one.
	 */
	private void cleanupFinally() {
		try {
			cleanup();
		} catch (IOException ioe) {
			// supress an exception
			Log.i(TAG, "cleanup failed", ioe);
		}
	}

	private BluetoothDevice initBluetoothDevice() throws IOException {
		String address = null;
		BluetoothDevice devTmp = null;
		
		// initialize based on the URL
		if (uri != null) {
			if (isBtSppUrl(uri)) {
				address = uri.substring(8, 20);
			}

			StringBuffer bdaddr = new StringBuffer();
			for (int i = 0; i < 6; i++) {
				bdaddr.append(address.substring(i * 2, i * 2 + 2));
				if (i < 5) {
					bdaddr.append(":");
				}
			}

			// The address is upper-cased because getRemoteDevice() accepts only upper-case hex; a
			// disabled adapter fails with an IOException that has no message.
			if (adapter.isEnabled()) {
				// bluetooth has already been enabled.
				devTmp = adapter.getRemoteDevice(bdaddr.toString().toUpperCase());
			} else {
				throw new IOException();
			}
		}
		if (devTmp == null) {
			throw new IOException();
		}
		return devTmp;
	}

	private boolean isBtSppUrl(String uri) {
		return ((uri != null) && (uri.length() >= 6) && (uri.substring(0, 6).equalsIgnoreCase("btspp:")));
	}

	private byte[] streamRead(byte[] data) throws IOException {
		byte[] size = new byte[1];
		// The length byte is masked to 0..255, so 0xFF means 255 bytes, not -1; only the end of
		// the stream gives -1 and a null result. The result holds the length at [0] and the
		// payload at [1..n]. The caller's buffer is reused only if it has at least n+1 bytes.
		final int packetSize = (dis.read(size) < 0) ? -1 : size[0] & 0xFF;
		if (packetSize < 0) {
			return null;
		}

		if ((data == null) || (data.length < packetSize + 1)) {
			data = new byte[packetSize + 1];
		}
		if (socket != null) {
			// readFully blocks until all packetSize bytes arrive, or throws EOFException if the
			// stream ends early.
			dis.readFully(data, 1, packetSize);
		}
		// Stored as a signed byte, so lengths above 127 read back as negative; for example, 200 is
		// stored as -56 and callers must mask with 0xFF.
		data[0] = (byte) packetSize;
		return data;
	}

	private void streamWrite(byte[] data) throws IOException {
		// Writes the caller's bytes as they are; unlike read(), no length byte is added.
		os.write(data);
	}
	
	/**
	 * Reads connect-mode on each call and rewrites the static flags shared by all instances. Modes
	 * 2, 3 and 4 are legacy and force the API flag to false, and mode 3 also marks the UUID as
	 * absent. Any other value counts as non-legacy, so the API flag then depends only on the SDK
	 * level.
	 */
	static final void updateConfiguration() {
		mUuidIsNULL = false;
		mConnectMode = AndroidLibUtil.getIntSharedPreference("connect-mode");
		Log.i(TAG, "CONNECT-METHOD: " + mConnectMode);
		boolean isLegacyMode = false;
		switch(mConnectMode) {
			case 3:
				isLegacyMode = true;
				mUuidIsNULL = true;
				break;
			case 1:
			case 5:
				break;
			case 2:
				isLegacyMode = true;
				break;
			case 4:
				isLegacyMode = true;
				break;
			default:
				break;
		}
		if(mUuidIsNULL && isLegacyMode == false ){
			Log.e(TAG, "Failed configuration.");
			throw new RuntimeException("illegal mode");
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && isLegacyMode == false ) {
			mIsAPILevelMoreThan10 = true;
		} else {
			mIsAPILevelMoreThan10 = false;
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the checked exception passes through as it is;
		// callers write "throw rethrowUnchecked(...)" so the compiler sees that the branch ends.
		throw (T) thrown;
	}
}
