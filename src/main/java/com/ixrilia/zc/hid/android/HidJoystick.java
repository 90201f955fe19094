package com.ixrilia.zc.hid.android;

/**
 * <p>
 * A joystick of a configuration: for each of its two axes the MotionEvent axis id, the range and
 * the flat zone around 0.
 * </p>
 */
public class HidJoystick {
	private final int xAxisId;

	private final float xMax;

	private final float xMin;

	private final float xFlat;

	private final int yAxisId;

	private final float yMax;

	private final float yMin;

	private final float yFlat;

	public HidJoystick(int xAxisId, float xMax, float xMin, float xFlat, int yAxisId, float yMax, float yMin, float yFlat) {
		this.xAxisId = xAxisId;
		this.xMax = xMax;
		this.xMin = xMin;
		this.xFlat = xFlat;
		this.yAxisId = yAxisId;
		this.yMax = yMax;
		this.yMin = yMin;
		this.yFlat = yFlat;
	}

	public int getXAxisId() {
		return this.xAxisId;
	}

	public float getXMax() {
		return this.xMax;
	}

	public float getXMin() {
		return this.xMin;
	}

	public float getXFlat() {
		return this.xFlat;
	}

	public int getYAxisId() {
		return this.yAxisId;
	}

	public float getYMax() {
		return this.yMax;
	}

	public float getYMin() {
		return this.yMin;
	}

	public float getYFlat() {
		return this.yFlat;
	}
}
