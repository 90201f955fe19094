/*
 * Builds an AlertDialog that lists the names of attached input devices whose sources include the
 * gamepad, joystick or keyboard bits, one name per line. The last dialog built is kept in a static
 * field so requestDismiss can close it from elsewhere. Each create replaces that field, so only
 * the newest dialog can be closed this way, and before any create requestDismiss does nothing.
 */
package com.ixrilia.zc.ui.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.InputDevice;

/**
 * Lists the attached gamepads, joysticks and keyboards.
 */
public class HidDeviceCheckDialog
{
    private static AlertDialog dialog_;

    public static AlertDialog create(final Activity activity)
    {
        final StringBuilder names = new StringBuilder();
        for(final int id : InputDevice.getDeviceIds())
        {
            final InputDevice device = InputDevice.getDevice(id);
            // getDevice gives null for an id that is no longer present.
            if(device == null) continue;
            // If the class bits were kept, any button-class source such as a D-pad would match,
            // because the gamepad and keyboard constants carry that class bit too.
            final int sources = device.getSources() & ~InputDevice.SOURCE_CLASS_MASK;
            if((sources & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_KEYBOARD)) != 0)
            {
                names.append(device.getName()).append('\n');
            }
        }
        // trim drops the final newline; with no match the fallback message is shown instead.
        dialog_ = new AlertDialog.Builder(activity)
                .setTitle("HID devices")
                .setMessage(names.length() > 0 ? names.toString().trim() : "No HID device is attached.")
                .setPositiveButton("OK", null)
                .create();
        return dialog_;
    }

    public static void requestDismiss()
    {
        if(dialog_ != null && dialog_.isShowing()) dialog_.dismiss();
    }
}
