/*
 * Wraps android.view.InputDevice so the connector package reads device ids, names, sources and
 * keyboard type through package-private members, and copies the platform's source and keyboard
 * constants. The constructor is private, so getDevice is the only way to get a wrapper.
 * AndroidHidEventAdapter.connect uses getDevice to check that its device still exists and to read
 * the device name for the configure lookup.
 */
package com.ixrilia.zc;

import android.view.InputDevice;

class InputDeviceZC
{
	static final int SOURCE_CLASS_MASK			= InputDevice.SOURCE_CLASS_MASK;
	static final int SOURCE_GAMEPAD				= InputDevice.SOURCE_GAMEPAD;
	static final int SOURCE_JOYSTICK			= InputDevice.SOURCE_JOYSTICK;
	static final int SOURCE_TOUCHSCREEN			= InputDevice.SOURCE_TOUCHSCREEN;
	static final int SOURCE_KEYBOARD			= InputDevice.SOURCE_KEYBOARD;
	static final int KEYBOARD_TYPE_ALPHABETIC	= InputDevice.KEYBOARD_TYPE_ALPHABETIC;

	private final InputDevice device;

	private InputDeviceZC( InputDevice device )
	{
		this.device = device;
	}

	static int[] getDeviceIds()
	{
		return InputDevice.getDeviceIds();
	}

	// Null for an unknown id.
	static InputDeviceZC getDevice( int id )
	{
		// Each call builds a new wrapper, so two calls for one id give two different objects.
		InputDevice device = InputDevice.getDevice( id );
		return device == null ? null : new InputDeviceZC( device );
	}

	int getSources()
	{
		return device.getSources();
	}

	int getKeyboardType()
	{
		return device.getKeyboardType();
	}

	String getName()
	{
		return device.getName();
	}

	int getId()
	{
		return device.getId();
	}
}
