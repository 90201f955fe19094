/*
 * Offers every key and generic motion event to the shared HID adapter manager first, and passes it
 * to the normal Activity dispatch only when no adapter consumes it. It also builds the HID device
 * check dialog for its dialog id and registers itself with IxriliaActivityManager only while it is
 * resumed.
 */
package com.ixrilia.zc;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

import java.util.logging.Logger;

public class IxriliaActivity
        extends Activity
{
    // === CONSTANTS
    private static final String TAG  =
            IxriliaActivity.class.getSimpleName();
    private static final Logger log_ = Logger.getLogger(TAG);
    static
    {
        // With the global logger as parent and the level set to null, this logger takes its
        // effective level from the global logger.
        log_.setParent(Logger.getLogger("global"));
        log_.setLevel(null);
    }

    /**
     * getInstance returns one static instance, so every activity of this class shares the same
     * manager and its adapters.
     */
    private static final HidEventAdapterManager manager_ =
            HidEventAdapterManager.getInstance();

    @Override
    public boolean dispatchGenericMotionEvent(final MotionEvent event)
    {
        // Returning true marks the event as consumed, so the framework's own dispatch to views
        // never sees it.
        if(dispatchGenericMotionEventToAdapter(event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Protected so that a subclass can change or bypass the routing to the adapters.
     */
    protected boolean dispatchGenericMotionEventToAdapter(final MotionEvent event)
    {
        return manager_.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event)
    {
        if(dispatchKeyEventToAdapter(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    protected boolean dispatchKeyEventToAdapter(final KeyEvent event)
    {
        return manager_.dispatchKeyEvent(event);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Other ids go to the framework default.
        switch(id)
        {
            // HID device check dialog
            case 61441:
                return HidDeviceCheckDialog.create(this);
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPause()
    {
        // The activity is cleared on pause and set again on resume, so IxriliaActivityManager only
        // ever holds a resumed activity.
        HidDeviceCheckDialog.requestDismiss();
        IxriliaActivityManager.setActivity(null);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // The activity is registered before super.onResume runs, so it is already set while the
        // framework's resume work happens.
        IxriliaActivityManager.setActivity(this);
        super.onResume();
    }
}
