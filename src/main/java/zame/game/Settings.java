/*
 * update copies two boolean preferences into static fields, and each is false when it is unset.
 * GameEngine.init must have set appContext first. The fields keep the values from the last update
 * until it is called again.
 */
package zame.game;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings read from the default SharedPreferences, under the keys of preferences_ixrilia.xml.
 */
public class Settings {
    public static boolean accelerometerEnabled;
    public static boolean invertAccelerometer;

    public static void update() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GameEngine.appContext);
        accelerometerEnabled = preferences.getBoolean("accelerometer", false);
        invertAccelerometer = preferences.getBoolean("invert-accelerometer", false);
    }
}
