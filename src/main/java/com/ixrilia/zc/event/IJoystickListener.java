/*
 * Callback that EventAdapter calls with each joystick position.
 */
package com.ixrilia.zc.event;

public interface IJoystickListener {
    void joystickMoved(JoystickEvent event);
}
