/*
 * Holds one joystick sample, which AndroidHidEventAdapter clamps to the stated range before
 * building it.
 */
package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * A joystick position, x and y from -127 to 127.
 */
public class JoystickEvent extends ControllerEvent {

    private final int x;
    private final int y;

    public JoystickEvent(Controller controller, int x, int y) {
        super(controller);
        this.x = x;
        this.y = y;
    }

    /**
     * Rescales x from -127..127 onto the caller's low..high through scale.
     */
    public int getScaledX(int low, int high) {
        return scale(x, -127, 127, low, high);
    }

    public int getScaledY(int low, int high) {
        return scale(y, -127, 127, low, high);
    }
}
