package com.ixrilia.zc;

import android.app.Dialog;
import android.app.ListActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

/**
 * ListActivity counterpart of IxriliaActivity. HID adapters get key and motion events first,
 * dialog 61441 shows the HID device check, and the current activity is tracked between onResume
 * and onPause.
 */
public class IxriliaListActivity
        extends ListActivity
{
    private static final String TAG  =
            IxriliaListActivity.class.getSimpleName();

    private static final HidEventAdapterManager manager_ =
            HidEventAdapterManager.getInstance();

    @Override
    public boolean dispatchGenericMotionEvent(final MotionEvent event)
    {
        if(dispatchGenericMotionEventToAdapter(event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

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
        // Clearing the activity here means IxriliaActivityManager never refers to a paused list
        // activity.
        HidDeviceCheckDialog.requestDismiss();
        IxriliaActivityManager.setActivity(null);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        IxriliaActivityManager.setActivity(this);
        super.onResume();
    }
}
