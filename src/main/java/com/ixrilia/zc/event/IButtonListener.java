/*
 * Callbacks that EventAdapter calls for each button press and release.
 */
package com.ixrilia.zc.event;

public interface IButtonListener {
    void buttonPressed(ButtonEvent event);

    void buttonReleased(ButtonEvent event);
}
