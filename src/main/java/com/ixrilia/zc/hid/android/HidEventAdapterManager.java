/*
 * Routes key and generic motion events to each HID adapter in the list that the subclass returns
 * from getAdapters. The single instance is an AndroidHidEventAdapterManagerImpl created when the
 * class loads. Each dispatch holds the list's monitor while iterating, so code that changes the
 * list must lock the same list object to avoid changing it mid-dispatch. An event counts as
 * consumed when any adapter returns true.
 */
package com.ixrilia.zc.hid.android;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.AndroidHidEventAdapterManagerImpl;

import java.util.List;

public abstract class HidEventAdapterManager
{
    // === CONSTANTS
    private static final HidEventAdapterManager singleton_ =
            new AndroidHidEventAdapterManagerImpl();

    public static HidEventAdapterManager getInstance()
    {
        return singleton_;
    }

    public boolean dispatchGenericMotionEvent(final MotionEvent event)
    {
        final List<IHidEventAdapter> ha_a = getAdapters();
        boolean eat_event = false;
        synchronized(ha_a)
        {
            // The size is read once, which relies on the lock to keep the list from changing
            // during the loop.
            for(int i = 0, imax = ha_a.size(); i < imax; ++i)
            {
                final IHidEventAdapter hea = ha_a.get(i);
                // The non-short-circuit |= calls every adapter even after one has consumed the
                // event. For example, results false, true, false make three calls and return true.
                eat_event |= hea.onGenericMotionEvent(event);
            }
        }
        return eat_event;
    }

    public boolean dispatchKeyEvent(final KeyEvent event)
    {
        // only key events coming from the system are passed to the adapters
        if((event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) == 0) return false;
        // Only ACTION_DOWN and ACTION_UP reach the adapters; any other action returns false and is
        // left to the activity.
        switch(event.getAction())
        {
            case KeyEvent.ACTION_DOWN:
            {
                final List<IHidEventAdapter> ha_a = getAdapters();
                boolean eat_event = false;
                synchronized(ha_a)
                {
                    for(int i = 0, imax = ha_a.size(); i < imax; ++i)
                    {
                        final IHidEventAdapter hea = ha_a.get(i);
                        eat_event |= hea.onKeyDown(event.getKeyCode(), event);
                    }
                }
                return eat_event;
            }
            case KeyEvent.ACTION_UP:
            {
                final List<IHidEventAdapter> ha_a = getAdapters();
                boolean eat_event = false;
                synchronized(ha_a)
                {
                    for(int i = 0, imax = ha_a.size(); i < imax; ++i)
                    {
                        final IHidEventAdapter hea = ha_a.get(i);
                        eat_event |= hea.onKeyUp(event.getKeyCode(), event);
                    }
                }
                return eat_event;
            }
        }
        return false;
    }

    /**
     * The returned list must be non-null and must be the object that writers lock, since every
     * dispatch synchronizes on it.
     */
    protected abstract List<IHidEventAdapter> getAdapters();
}
