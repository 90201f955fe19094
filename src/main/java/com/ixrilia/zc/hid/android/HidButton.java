package com.ixrilia.zc.hid.android;

/**
 * <p>
 * A button of a configuration: the Android key code that presses it and the button code that its
 * events carry.
 * </p>
 */
public class HidButton {
	private final int buttonCode;

	private final String label;

	private final int keyCode;

	public HidButton(int buttonCode, String label, int keyCode) {
		this.buttonCode = buttonCode;
		this.label = label;
		this.keyCode = keyCode;
	}

	public int getButtonCode() {
		return this.buttonCode;
	}

	public int getKeyCode() {
		return this.keyCode;
	}
}
