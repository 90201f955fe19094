package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * A press or release of a button. The button codes are the public static int fields, which the
 * settings files name.
 */
public class ButtonEvent extends ControllerEvent {

    public static final int BUTTON_UP = 1;
    public static final int BUTTON_DOWN = 2;
    public static final int BUTTON_LEFT = 3;
    public static final int BUTTON_RIGHT = 4;
    public static final int BUTTON_A = 5;
    public static final int BUTTON_B = 6;
    public static final int BUTTON_C = 7;
    public static final int BUTTON_D = 8;

    private final int buttonId;
    private final int buttonCode;

    public ButtonEvent(Controller controller, int buttonId, int buttonCode) {
        super(controller);
        this.buttonId = buttonId;
        this.buttonCode = buttonCode;
    }

    public int getButtonId() {
        return buttonId;
    }

    public int getButtonCode() {
        return buttonCode;
    }
}
