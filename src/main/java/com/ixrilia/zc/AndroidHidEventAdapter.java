package com.ixrilia.zc;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.JoystickEvent;
import com.ixrilia.zc.hid.android.HidButton;
import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.hid.android.HidEventConfigure;
import com.ixrilia.zc.hid.android.HidEventConfigureManager;
import com.ixrilia.zc.hid.android.HidJoystick;
import com.ixrilia.zc.hid.android.IHidEventAdapter;

import java.io.IOException;
import java.util.List;

/**
 * Turns the key and motion events of one input device, a gamepad or a keyboard, into button and
 * joystick events, as its HidEventConfigure maps them.
 */
class AndroidHidEventAdapter extends EventAdapter implements IHidEventAdapter {
	private static final int AXIS_RANGE = 127;

	private final int deviceId;
	private final Controller controller;
	private HidEventConfigure configure;
	private boolean connected;

	/**
	 * @param uri "hid://gamepad/" or "hid://keyboard/"
	 */
	AndroidHidEventAdapter(int deviceId, String name, String uri) {
		super(name, uri);
		this.deviceId = deviceId;
		this.controller = new Controller(deviceId);
	}

	/**
	 * Takes the configure of the device's own name, else the default one, for the URI's type.
	 */
	@Override
	public void connect() throws IOException {
		InputDeviceZC device = InputDeviceZC.getDevice(deviceId);
		if (device == null) {
			throw new IOException("device not found");
		}
		HidEventConfigureManager.loadDefaultConfiguration();
		int deviceType = getUri().startsWith("hid://keyboard/") ? HidEventConfigure.DEVICE_TYPE_KEYBOARD
				: HidEventConfigure.DEVICE_TYPE_GAMEPAD;
		configure = HidEventConfigureManager.findForInputDeviceName(device.getName(), deviceType);
		if (configure == null) {
			configure = HidEventConfigureManager.findForInputDeviceName(HidEventConfigureManager.DEFAULT_CONFIG_NAME, deviceType);
		}
		if (configure == null) {
			throw new IOException("configure not found");
		}
		manager().add(this);
		connected = true;
	}

	@Override
	public void disconnect() {
		manager().remove(this);
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return onKey(keyCode, event, true);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return onKey(keyCode, event, false);
	}

	/**
	 * Fires one JoystickEvent for each configured joystick of this device.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (event.getDeviceId() != deviceId) {
			return false;
		}
		for (HidJoystick joystick : configure.getJoystickList()) {
			fireJoystickMoved(new JoystickEvent(controller,
					axis(event, joystick.getXAxisId(), joystick.getXMin(), joystick.getXMax(), joystick.getXFlat()),
					axis(event, joystick.getYAxisId(), joystick.getYMin(), joystick.getYMax(), joystick.getYFlat())));
		}
		return true;
	}

	// A key code of the configure's buttons fires the event of that button, by its index.
	private boolean onKey(int keyCode, KeyEvent event, boolean pressed) {
		if (event.getDeviceId() != deviceId) {
			return false;
		}
		List<HidButton> buttons = configure.getButtonList();
		for (int i = 0; i < buttons.size(); i++) {
			if (buttons.get(i).getKeyCode() == keyCode) {
				ButtonEvent buttonEvent = new ButtonEvent(controller, i, buttons.get(i).getButtonCode());
				if (pressed) {
					fireButtonPressed(buttonEvent);
				} else {
					fireButtonReleased(buttonEvent);
				}
				return true;
			}
		}
		return false;
	}

	// Maps min..max onto -127..127; a value within flat of 0 is 0.
	private static int axis(MotionEvent event, int axisId, float min, float max, float flat) {
		float value = MotionEventZC.getAxisValue(event, axisId);
		if (Math.abs(value) <= flat) {
			return 0;
		}
		int result = Math.round((value - min) / (max - min) * 2 * AXIS_RANGE) - AXIS_RANGE;
		return Math.max(-AXIS_RANGE, Math.min(AXIS_RANGE, result));
	}

	private static AndroidHidEventAdapterManagerImpl manager() {
		return (AndroidHidEventAdapterManagerImpl) HidEventAdapterManager.getInstance();
	}
}
