package com.ixrilia.zc.hid.android;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Receives the key and generic motion events that HidEventAdapterManager dispatches. Each method
 * returns true when it consumed the event.
 */
public interface IHidEventAdapter
{
    boolean onGenericMotionEvent(MotionEvent event);

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);
}
