package com.ixrilia.zc;

import android.app.Activity;

/**
 * Holds the resumed Ixrilia activity, or null.
 */
public class IxriliaActivityManager {
	private static Activity activity;

	public static void setActivity(Activity activity) {
		IxriliaActivityManager.activity = activity;
	}

	public static Activity getActivity() {
		return activity;
	}
}
