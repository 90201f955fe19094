/*
 * Shows a subclass's options menu as a popup anchored to a given view on Honeycomb and later, and
 * as the standard options menu before that. While the popup is filled, getMenuInflater hands out
 * the popup's inflater, so the subclass's own onCreateOptionsMenu inflates into it, and clicks on
 * popup items go to its onOptionsItemSelected.
 */
package zame.game;

import android.app.Activity;
import android.os.Build;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public abstract class OptionsMenuActivity extends Activity {

    // Set only while the popup menu is being filled, so getMenuInflater() returns the popup's inflater.
    private MenuInflater menuInflater;

    public void appOpenOptionsMenu(View anchor)
    {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        {
            final PopupMenu m = new PopupMenu(this, anchor);

            menuInflater = m.getMenuInflater();
            // Create runs before prepare, as for the activity menu, so the prepare step can change
            // items the create step inflated.
            onCreateOptionsMenu( m.getMenu() );
            onPrepareOptionsMenu( m.getMenu() );
            menuInflater = null;

            m.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    return onOptionsItemSelected(menuItem);
                }
            });
            m.show();
        }
        else openOptionsMenu();
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        if (menuInflater == null) {
            return super.getMenuInflater();
        }
        return menuInflater;
    }
}
