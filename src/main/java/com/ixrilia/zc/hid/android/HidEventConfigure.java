package com.ixrilia.zc.hid.android;

import java.util.List;
import java.util.Set;

/**
 * <p>
 * The configuration of an input device type: the device names that it applies to, its buttons
 * and its joysticks.
 * </p>
 */
public abstract class HidEventConfigure {
	public static final int DEVICE_TYPE_GAMEPAD = 1;

	public static final int DEVICE_TYPE_KEYBOARD = 2;

	public static final int DEVICE_TYPE_ARCADE = 3;

	public abstract List<HidButton> getButtonList();

	public abstract int getDeviceType();

	public abstract Set<String> getInputDeviceNameSet();

	public abstract List<HidJoystick> getJoystickList();
}
