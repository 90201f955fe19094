/*
 * Shows a preference screen built from an XML resource when the activity is created.
 */
package zame.game;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import zame.GloomyDungeons.freedemo.game.R;

public class GamePreferencesActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences come from the preferences_ixrilia XML resource.
        addPreferencesFromResource(R.xml.preferences_ixrilia);
    }
}
