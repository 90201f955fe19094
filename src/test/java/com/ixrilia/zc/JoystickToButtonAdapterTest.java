/*
 * Checks that JoystickToButtonAdapter turns stick positions past a dead zone into button presses
 * with id -1. The dead zone is given to the constructor. Entries are logged by the activity test's
 * recording listener with an empty prefix, so they read +-1:code or --1:code.
 */
package com.ixrilia.zc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ixrilia.zc.event.JoystickEvent;
import com.ixrilia.zc.util.JoystickToButtonAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JoystickToButtonAdapterTest {
    private final List<String> log = new ArrayList<>();

    private JoystickToButtonAdapter adapter(int deadZone) {
        JoystickToButtonAdapter a = new JoystickToButtonAdapter(deadZone);
        a.addButtonListener(IxriliaActivityTest.rec(log, ""));
        return a;
    }

    private static void move(JoystickToButtonAdapter a, int x, int y) {
        a.joystickMoved(new JoystickEvent(new Controller(1), x, y));
    }

    @Test
    public void pressesPastDeadZoneAndReleasesBeforePress() {
        JoystickToButtonAdapter a = adapter(50);
        // With a dead zone of 50, a full left push presses code 3, and -100 keeps it held. A full
        // right push releases 3 before pressing 4, and centering releases 4.
        move(a, -127, 0);
        move(a, -100, 10);
        move(a, 127, 0);
        move(a, 0, 0);
        assertEquals(asList("+-1:3", "--1:3", "+-1:4", "--1:4"), log);
    }

    @Test
    public void deadZoneIsStrictAndYAxisIsSeparate() {
        JoystickToButtonAdapter a = adapter(50);
        // With a dead zone of 50, x at 64 stays inside the zone but 65 presses, so the boundary is
        // strict.
        move(a, 64, 0);
        assertEquals(asList(), log);
        // Y at -127 presses code 1 while code 4 on X stays held; Y at 127 releases 1 and presses
        // 2.
        move(a, 65, -127);
        move(a, 65, 127);
        assertEquals(asList("+-1:4", "+-1:1", "--1:1", "+-1:2"), log);
    }

    @Test
    public void constructorBoundsAndListenerRules() {
        // A dead zone of 0 or 100 is rejected and 99 is accepted.
        assertThrows(IllegalArgumentException.class, () -> new JoystickToButtonAdapter(0));
        assertThrows(IllegalArgumentException.class, () -> new JoystickToButtonAdapter(100));
        JoystickToButtonAdapter a = new JoystickToButtonAdapter(99);
        // Removing a listener that was never added must not throw, and the later move logs nothing
        // because no listener is attached.
        a.removeButtonListener(IxriliaActivityTest.rec(log, ""));
        move(a, 127, 0);
        a = adapter(99);
        move(a, 127, 0);
        // At a dead zone of 99 a full 127 push still presses; -126 releases code 4 without
        // pressing code 3.
        move(a, -126, 0);
        assertEquals(asList("+-1:4", "--1:4"), log);
        assertThrows(NullPointerException.class, () -> new JoystickToButtonAdapter().addButtonListener(null));
    }
}
