package com.ixrilia.internal;

import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Holds the application that the program hands in, and reads its settings and shared files.
 */
public class AndroidLibUtil {
	private static Application application;

	public static void setApplication(Application app) {
		application = app;
	}

	public static Application getApplication() {
		return application;
	}

	/**
	 * The int stored as a string under key in the default SharedPreferences, or 0 when unset.
	 */
	public static int getIntSharedPreference(String key) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(application).getString(key, "0"));
	}

	/**
	 * Opens a file that the companion QSApp leaves in the "Ixrilia" folder of external storage.
	 * 
	 * @return a stream on the file, or null when there is none
	 */
	public static InputStream getSharedInputFile(String name) {
		try {
			return new FileInputStream(new File(new File(Environment.getExternalStorageDirectory(), "Ixrilia"), name));
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
