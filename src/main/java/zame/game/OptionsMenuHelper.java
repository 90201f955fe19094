package zame.game;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Adds no menu items of its own: a menu resource of 0 makes GameActivity use the game menu.
 */
public class OptionsMenuHelper {
    public int getMenuResource() {
        return 0;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onStart(Activity activity) {
    }

    public void onPause() {
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }
}
