package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;

/** 
 * Statically construct various connectors. 
 */
class LowEnergyConnectorFactory
{
	static final String TAG = "BLE";
	
	/** Return instance of LowEnergyConnector class, if a valid connector can be create, and null otherwise. */
	public static IStreamConnector createInstance( String deviceURI, String name )
	{
		String URIPrefix = "btspp:";

		// Only URIs starting with "btspp:" (any case) are handled. Every other URI, including
		// null, returns null.
		if( deviceURI != null && deviceURI.substring( 0, URIPrefix.length() ).equalsIgnoreCase( URIPrefix ) ) 
		{
			BluetoothAdapter adapter = AndroidDeviceFactory.getBluetoothAdapter();
			
			// Without an enabled adapter no device can be looked up, so no connector is made.
			if( adapter == null || !adapter.isEnabled() ) 
				return null;
			
			String englishQualifiedAddress = null;

			// parse the device for connection
			// example : btspp://0123456789AB;authenticate=false;encrypt=false;master=false
			try
			{
				// strip the device address out of the URI
				String strippedAddress = deviceURI.substring( 8, 20 );
				StringBuffer b = new StringBuffer();
				
				// add a : each two characters to the buffer
				for ( int i = 0; i < 6; i++ ) 
				{
					b.append( strippedAddress.substring( i * 2, ( ( i * 2 ) + 2 ) ) );
					if ( i < 5 ) b.append( ":" );
				}

				// move the buffer into a string and toUpper()
				englishQualifiedAddress = b.toString().toUpperCase();
			}
			catch (Exception ex )
			{
				ex.printStackTrace();
			}

			// If the address was invalid, we're finished
			if ( englishQualifiedAddress == null )
				return null;

			// Retrieve device using address from a bluetooth adapter
			BluetoothDevice device = adapter.getRemoteDevice( englishQualifiedAddress );

			// If failed to retrieve bluetooth device
			if ( device == null )
				return null;

			EventAdapter connector = null;
			
			try
			{
				// Connector classes are loaded by name, so a vendor class is only resolved on a
				// device whose type selects it.
				Class<?> connectorClass = null;
				
				switch( getDeviceType() ) 
				{
	
				case MOTOROLA_GB:
					connectorClass = Class.forName( "com.ixrilia.zc.MotorolaRazrGattConnector" );
					break;
					
				case MOTOROLA_ICS:
					connectorClass = Class.forName( "com.ixrilia.zc.MotorolaIcsGattConnector" );
					break;
					
				case SAMSUNG:
					connectorClass = Class.forName( "com.ixrilia.zc.SamsungGattConnector" );
					break;
					
				// HTC and standard Android have no connector class here, so they return null.
				case HTC:
					break;
					
				case STANDARD_ANDROID:
					break;
					
				}
				
				// If failed to create connector
				if( connectorClass == null )
					return null;
				
				// Instantiate connector with the device, its URI and name
				Constructor<?> constructor = connectorClass.getDeclaredConstructor( BluetoothDevice.class, String.class, String.class );
				// The class must declare a (BluetoothDevice, String, String) constructor and be an
				// EventAdapter. Any failure returns null.
				connector = (EventAdapter) constructor.newInstance( device, deviceURI, name );
				
			}
			catch( Exception e )
			{
				// Error, expected.
				return null;
			}

			try {
				Log.i( TAG, "Created:" + connector );
			} catch( Exception ee ) { }
			
			return connector;
		}

		return null;
	}
	
	
	
	
	
	
	/**
	 * UNKNOWN means not yet probed. A probe never yields UNKNOWN, so later calls reuse the result.
	 */
	private static DeviceType mDeviceType = DeviceType.UNKNOWN;
	
	enum DeviceType {
		UNKNOWN, MOTOROLA_ICS, MOTOROLA_GB, SAMSUNG, HTC, STANDARD_ANDROID;
	}
	/**
	 * Probes in this order: Motorola ICS, Motorola GB, Samsung, then standard Android. Both
	 * Motorola checks need com.motorola.bluetoothle.BluetoothGatt present.
	 */
	static final DeviceType getDeviceType() 
	{
		if( mDeviceType != DeviceType.UNKNOWN )
			return mDeviceType;

		try
		{
			Class.forName( "com.motorola.bluetoothle.BluetoothGatt" );
			
			try
			{
				// Check if dealing with Motorola's ICS SDK.
				Class<?> service = Class.forName( "android.bluetooth.BluetoothGattService" );
				
				try
				{
					service.getDeclaredMethod( "discoverCharacteristics" );
					service.getDeclaredMethod( "getCharacteristics" );

					// ICS needs both methods and API 14 or later. Otherwise the GB check runs.
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
					{
						Log.i( TAG, "FOUND MOTOROLA ICS ADD-ON SDK" );
						return mDeviceType = DeviceType.MOTOROLA_ICS;
					}
				} 
				catch( NoSuchMethodException e )
				{
					// Expected failing ICS test!
				}
			}
			catch( ClassNotFoundException e )
			{
				// Expected failing ICS test!
			}

			try
			{
				// Check if dealing with Motorola's Gingerbread SDK.
				Class.forName( "android.server.BluetoothGattService" );
				
				Class.forName( "com.motorola.bluetoothle.IBluetoothGattCallback" );
				
				// Only accept Gingerbread (API 10).
				if( Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1 )
				{
					Log.i( TAG, "FOUND MOTOROLA GB ADD-ON SDK" );
					return mDeviceType = DeviceType.MOTOROLA_GB;
				}
				
			} 
			catch( ClassNotFoundException e )
			{
				// Expected failing GB test!
			}
		}
		catch( ClassNotFoundException e )
		{
			// Expected failing either ICS or GB test!
		}
		try
		{
			Class.forName( "com.samsung.bluetoothle.BluetoothLEClientProfile" );
			Log.i( TAG, "FOUND SAMSUNG BLUETOOTH LE" );
			return mDeviceType = DeviceType.SAMSUNG;
		} 
		catch( ClassNotFoundException e )
		{
			// Expected failing Samsung test!
			Log.i( TAG, "Not found low energy module." );
		}
		
		return mDeviceType = DeviceType.STANDARD_ANDROID;
	}
}
