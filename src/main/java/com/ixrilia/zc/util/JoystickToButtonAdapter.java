package com.ixrilia.zc.util;

import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.util.Vector;

/**
 * JoystickToButtonAdapter allows game designers to listen to joystick
 * movements as button events. This is done by specifying a dead zone. Any
 * X-axis value less than -deadZone generates a press of button 3; any value
 * greater than deadZone generates a press of button 4. Any Y-axis value less
 * than -deadZone generates a press of button 1; any value greater than
 * deadZone generates a press of button 2. For example, consider an X-axis
 * value of -80 with a dead zone of 50. A press of button 3 is generated with
 * this value. If while the stick is still held, the X-axis value changes to
 * 10, a release of button 3 is generated and no press of button 4 is
 * generated because 10 is not greater than the dead zone. Once the X-axis
 * value reaches 60 (greater than dead zone) a press of button 4 is generated.
 * The same logic applies to the Y-axis.
 */
public final class JoystickToButtonAdapter implements IJoystickListener
{
    // No button is held on this axis.
    private static final int CENTER = 0;
    /**
     * Guards buttonListenerList. The fire methods hold this lock while calling listeners, so an
     * add or remove from another thread waits until dispatch ends. A call from inside a listener
     * on the same thread still gets in, because the lock is reentrant.
     */
    final private Object eventListenerLock = new Object();
    // The dead zone where no events are fired until the joystick moves to pass
    // one of the lines defined by: +/-deadZone, 0.
    final private int deadZone;
    // List of button listeners interested in new button events.
    private Vector<IButtonListener> buttonListenerList = null;
    // The last generated X-axis button value
    private int lastXKey = CENTER;
    // The last generated Y-axis button value
    private int lastYKey = CENTER;
    // Axis values are scaled to the range -SCALE..SCALE.
    private static final int SCALE = 100;
    // Default dead zone
    public static final int DEFAULT_DEAD_ZONE = 60;

    /**
     * Construct a JoystickToButtonAdapter using a default dead zone.
     */
    public JoystickToButtonAdapter()
    {
        this(DEFAULT_DEAD_ZONE);
    }


    /**
     * Construct a JoystickToButtonAdapter specifying the dead zone.
     */
    public JoystickToButtonAdapter(int deadZone)
    {
        super();
        // The dead zone must lie strictly inside -SCALE..SCALE so that full deflection still
        // passes it. For example, 99 fires only at exactly ±100, while 100 could never fire.
        if (deadZone < 1 || deadZone > (SCALE - 1))
        {
            throw new IllegalArgumentException();
        }
        this.deadZone = deadZone;
    }


    /**
     * Fire a ButtonPressed event to all registered button listener.
     *
     * @param event
     *            The non-null button event that was pressed.
     */
    private void fireButtonPressed(final ButtonEvent event)
    {
        synchronized (eventListenerLock)
        {
            if (buttonListenerList != null)
            {
                // Listeners are called in the order they were added.
                for (int i = 0; i < buttonListenerList.size(); i++)
                {
                    IButtonListener listener = buttonListenerList.elementAt(i);
                    listener.buttonPressed(event);
                }
            }
        }
    }


    /**
     * Fire a ButtonReleased event to all registered button listener.
     *
     * @param event
     *            The non-null button event that was released.
     */
    private void fireButtonReleased(final ButtonEvent event)
    {
        synchronized (eventListenerLock)
        {
            if (buttonListenerList != null)
            {
                for (int i = 0; i < buttonListenerList.size(); i++)
                {
                    IButtonListener listener = buttonListenerList.elementAt(i);
                    listener.buttonReleased(event);
                }
            }
        }
    }


    /**
     * Adds a listener for button events.
     *
     * @param listener -
     *            The listener for the button events.
     * @throws NullPointerException -
     *             If the listener is null.
     */
    public void addButtonListener(final IButtonListener listener)
    {
        if (listener == null)
        {
            throw new NullPointerException();
        }
        synchronized (eventListenerLock)
        {
            if (buttonListenerList == null)
            {
                // The list is created on first add with capacity 1, so fire and remove must handle
                // null.
                buttonListenerList = new Vector<IButtonListener>(1);
            }
            // Duplicates are not checked. A listener added twice gets every event twice.
            buttonListenerList.addElement(listener);
        }
    }


    /**
     * The implementation of IJoystickListener causes events to be generated if
     * X or Y values pass the joystick dead zone.
     *
     * @see com.ixrilia.zc.event.IJoystickListener#joystickMoved(com.ixrilia.zc.event.JoystickEvent)
     */
    @Override
    public void joystickMoved(JoystickEvent event)
    {
        // Process X-axis
        int scaledX = event.getScaledX(-SCALE, SCALE);
        int currentXKey;
        // The comparison is strict, so a value equal to ±deadZone counts as center. With dead zone
        // 60, a value of 60 is CENTER and 61 is button 4.
        if (scaledX < -deadZone)
        {
            currentXKey = ButtonEvent.BUTTON_LEFT;
        }
        else if (scaledX > deadZone)
        {
            currentXKey = ButtonEvent.BUTTON_RIGHT;
        }
        else
        {
            currentXKey = CENTER;
        }
        // Events fire only when the zone changes. Repeated moves within the same zone produce
        // nothing.
        if (currentXKey != lastXKey)
        {
            // The release always comes before the press. A jump straight from -80 to 80 gives a
            // release of 3 followed by a press of 4.
            if (lastXKey != CENTER)
            {
                fireButtonReleased(new ButtonEvent(event.getController(), -1, lastXKey));
            }
            // Updated before the press, so the press carries the new key.
            lastXKey = currentXKey;
            if (currentXKey != CENTER)
            {
                fireButtonPressed(new ButtonEvent(event.getController(), -1, lastXKey));
            }
        }


        // Process Y-axis
        int scaledY = event.getScaledY(-SCALE, SCALE);
        int currentYKey;
        if (scaledY < -deadZone)
        {
            currentYKey = ButtonEvent.BUTTON_UP;
        }
        else if (scaledY > deadZone)
        {
            currentYKey = ButtonEvent.BUTTON_DOWN;
        }
        else
        {
            currentYKey = CENTER;
        }
        if (currentYKey != lastYKey)
        {
            if (lastYKey != CENTER)
            {
                fireButtonReleased(new ButtonEvent(event.getController(), -1, lastYKey));
            }
            lastYKey = currentYKey;
            if (currentYKey != CENTER)
            {
                fireButtonPressed(new ButtonEvent(event.getController(), -1, lastYKey));
            }
        }
    }


    /**
     * Removes a listener for button events.
     *
     * @param listener -
     *            The listener for the button events.
     */
    public void removeButtonListener(final IButtonListener listener)
    {
        synchronized (eventListenerLock)
        {
            if (buttonListenerList == null)
            {
                return;
            }
            // Removes only the first occurrence. An unknown listener is ignored.
            buttonListenerList.removeElement(listener);
        }
    }
}
