package com.ixrilia.zc.hid.android;

import android.view.KeyEvent;

/**
 * <p>
 * A button of an arcade configuration, pressed by one of the arcade keys KEY_1 to KEY_8 instead
 * of an Android key code.
 * </p>
 */
public class ArcadeButton extends HidButton {
	public static final int KEY_1 = 1;

	public static final int KEY_2 = 2;

	public static final int KEY_3 = 3;

	public static final int KEY_4 = 4;

	public static final int KEY_5 = 5;

	public static final int KEY_6 = 6;

	public static final int KEY_7 = 7;

	public static final int KEY_8 = 8;

	private final int arcadeKey;

	public ArcadeButton(int buttonCode, String label, int arcadeKey) {
		super(buttonCode, label, KeyEvent.KEYCODE_UNKNOWN);
		this.arcadeKey = arcadeKey;
	}
}
