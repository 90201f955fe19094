/*
 * Runs under Robolectric to check that gamepad key and stick events reach the listeners of a
 * connected AndroidHidEventAdapter, whether they are dispatched to either activity or straight to
 * the shared adapter manager. It also checks that the device check dialog reports the attached
 * device names. Before each test, configure state is reset through the companion test helper and a
 * fake gamepad with id 7 is registered in the shadow InputManager. Listener output goes into one
 * log list as short strings, so every assertion compares the exact order of presses, releases and
 * moves.
 */
package com.ixrilia.zc;

import static android.view.KeyEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.hid.android.*;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;
import com.ixrilia.zc.util.JoystickToButtonAdapter;

import java.io.IOException;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IxriliaActivityTest {
    /**
     * Button entries read as prefix, then + for press or - for release, then button id and code;
     * stick entries read as m followed by the scaled x,y.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Holds every adapter built by connect, including ones whose connect threw, so tearDown
     * disconnects them all and a test can inspect a failed one by index.
     */
    private final List<AndroidHidEventAdapter> adapters = new ArrayList<>();
    /**
     * A test can call the dispatch methods of this instance directly to skip the activity layer;
     * the true or false result shows whether a connected adapter took the event.
     */
    private final HidEventAdapterManager manager = HidEventAdapterManager.getInstance();

    /**
     * Shared with the joystick adapter test, which passes an empty prefix, so its entries start
     * directly with the sign.
     */
    static IButtonListener rec(List<String> log, String p) {
        return new IButtonListener() {
            public void buttonPressed(ButtonEvent e) {
                log.add(p + "+" + e.getButtonId() + ":" + e.getButtonCode());
            }

            public void buttonReleased(ButtonEvent e) {
                log.add(p + "-" + e.getButtonId() + ":" + e.getButtonCode());
            }
        };
    }

    /**
     * Registers the device in the shadow InputManager, where adapter connect and the device check
     * dialog look it up by id.
     */
    static void addDevice(int id, String name, int sources) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(
                new InputDevice.Builder().setId(id).setName(name).setSources(sources).build());
    }

    @Before
    public void setUp() throws Exception {
        HidEventConfigureManagerTest.reset();
        addDevice(7, "Pad", InputDevice.SOURCE_GAMEPAD);
    }

    @After
    public void tearDown() {
        // Disconnects failed adapters as well, so after a test no adapter of this class still
        // takes events dispatched to the manager.
        for (AndroidHidEventAdapter a : adapters) a.disconnect();
    }

    /**
     * The adapter is added to the list before connect, so one whose connect throws is still
     * available for tearDown and for inspection afterwards.
     */
    private AndroidHidEventAdapter connect(int id, String uri) throws IOException {
        AndroidHidEventAdapter a = new AndroidHidEventAdapter(id, "Pad", uri);
        adapters.add(a);
        a.addButtonListener(rec(log, "b"));
        // Both axes are scaled to -127..127, so in these tests a deflection of 1.0 logs 127, 0.5
        // logs 64 and 0.11 logs 14.
        a.addJoystickListener(e -> log.add("m" + e.getScaledX(-127, 127) + "," + e.getScaledY(-127, 127)));
        a.connect();
        return a;
    }

    /**
     * Times, repeat count, meta state and scan code are all zero; the adapter only takes events
     * that carry FLAG_FROM_SYSTEM, as the test with flags 0 shows.
     */
    private static KeyEvent key(int action, int code, int device, int flags) {
        return new KeyEvent(0, 0, action, code, 0, 0, device, 0, flags);
    }

    /**
     * A single-pointer ACTION_MOVE from SOURCE_JOYSTICK, with only AXIS_X and AXIS_Y set, sent for
     * the given device id.
     */
    private static MotionEvent stick(int device, float x, float y) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_X, x);
        c.setAxisValue(MotionEvent.AXIS_Y, y);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {p},
                new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, device, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    /**
     * Shared body of both activity tests: button A down and up and a full right stick push must
     * each be consumed, and a BACK press must finish the activity.
     */
    private void checkGamepadEvents(Activity activity) throws IOException {
        JoystickToButtonAdapter jtb = new JoystickToButtonAdapter();
        jtb.addButtonListener(rec(log, "j"));
        // The button converter listens to the adapter's stick events, so the stick push also
        // produces a button entry with prefix j.
        connect(7, "hid://gamepad/").addJoystickListener(jtb);
        assertTrue(activity.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_A, 7, FLAG_FROM_SYSTEM)));
        assertTrue(activity.dispatchKeyEvent(key(ACTION_UP, KEYCODE_BUTTON_A, 7, FLAG_FROM_SYSTEM)));
        assertTrue(activity.dispatchGenericMotionEvent(stick(7, 1f, 0f)));
        // The expected order is the button press and release, then the raw move m127,0, then the
        // converter's press with id -1 and code 4.
        assertEquals(asList("b+4:5", "b-4:5", "m127,0", "j+-1:4"), log);
        // The return values of the BACK events are not checked; only the finish that results from
        // them matters.
        activity.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BACK, 7, FLAG_FROM_SYSTEM));
        activity.dispatchKeyEvent(key(ACTION_UP, KEYCODE_BACK, 7, FLAG_FROM_SYSTEM));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gamepadEventsReachListenersThroughIxriliaActivity() throws IOException {
        checkGamepadEvents(Robolectric.buildActivity(IxriliaActivity.class).setup().get());
    }

    @Test
    public void gamepadEventsReachListenersThroughIxriliaListActivity() throws IOException {
        checkGamepadEvents(Robolectric.buildActivity(IxriliaListActivity.class).setup().get());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void activitiesTrackResumeAndShowDeviceCheckDialog() {
        // A touchscreen device is added so the assertion shows that the dialog message names only
        // the gamepad.
        addDevice(9, "Touch", InputDevice.SOURCE_TOUCHSCREEN);
        for (Class<? extends Activity> c : asList(IxriliaActivity.class, IxriliaListActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c).setup();
            // After setup the activity is registered as the current one; pausing must clear that
            // registration and close the open dialog.
            assertSame(controller.get(), IxriliaActivityManager.getActivity());
            controller.get().showDialog(61441);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Pad", shadowOf(dialog).getMessage().toString());
            controller.pause();
            assertFalse(dialog.isShowing());
            assertNull(IxriliaActivityManager.getActivity());
        }
    }

    @Test
    public void deviceCheckDialogSaysWhenNoDeviceIsAttached() {
        // With its only gamepad removed, the dialog falls back to a fixed message that no device
        // is attached.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).removeInputDevice(7);
        AlertDialog dialog = HidDeviceCheckDialog.create(Robolectric.buildActivity(IxriliaActivity.class).setup().get());
        dialog.show();
        // The static call closes the shown dialog without being given a reference to it.
        HidDeviceCheckDialog.requestDismiss();
        assertFalse(dialog.isShowing());
        assertEquals("No HID device is attached.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void adapterTakesOnlySystemEventsOfItsOwnDevice() throws IOException {
        // A second gamepad with id 8 shows that the adapter filters events by device id.
        addDevice(8, "Other", InputDevice.SOURCE_GAMEPAD);
        AndroidHidEventAdapter a = connect(7, "hid://gamepad/");
        assertTrue(a.isConnected());
        // Each rejected event differs from an accepted one in one point: another device, no system
        // flag, or a key code that the adapter does not map.
        assertFalse(manager.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_A, 8, FLAG_FROM_SYSTEM)));
        assertFalse(manager.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_A, 7, 0)));
        assertFalse(manager.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_Q, 7, FLAG_FROM_SYSTEM)));
        assertFalse(manager.dispatchGenericMotionEvent(stick(8, 1f, 1f)));
        // Moves on the adapter's own device are consumed and logged even when one axis is small;
        // here x of 0.05 logs 0 and y of -1 logs -127.
        assertTrue(manager.dispatchGenericMotionEvent(stick(7, 0.05f, -1f)));
        assertTrue(manager.dispatchGenericMotionEvent(stick(7, 0.5f, 0.11f)));
        a.disconnect();
        assertFalse(a.isConnected());
        // Once disconnected, the adapter no longer takes events from its device, and no new entry
        // is logged.
        assertFalse(manager.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_A, 7, FLAG_FROM_SYSTEM)));
        assertEquals(asList("m0,-127", "m64,14"), log);
    }

    @Test
    public void adapterPicksConfigureByDeviceNameThenDefaultOfItsType() throws Exception {
        // Adds a gamepad configure for the device name Pad that maps KEYCODE_Q to BUTTON_UP.
        HidEventConfigureManager.addConfigure(HidEventConfigureManagerTest.conf(HidEventConfigure.DEVICE_TYPE_GAMEPAD,
                "Pad", new HidButton(ButtonEvent.BUTTON_UP, "u", KEYCODE_Q)));
        connect(7, "hid://gamepad/");
        connect(7, "hid://keyboard/");
        // One gamepad adapter and one keyboard adapter share device 7; the log expects one press
        // for Q from the named mapping (id 0, code 1), one for BUTTON_A (id 4, code 5) and none
        // for Z.
        for (int code : new int[] {KEYCODE_Q, KEYCODE_BUTTON_A, KEYCODE_Z}) {
            manager.dispatchKeyEvent(key(ACTION_DOWN, code, 7, FLAG_FROM_SYSTEM));
        }
        assertEquals(asList("b+0:1", "b+4:5"), log);
    }

    @Test
    public void connectFailsWithoutDeviceOrConfigure() throws Exception {
        // Id 5 is not registered in the shadow InputManager, so connect must throw.
        assertThrows(IOException.class, () -> connect(5, "hid://gamepad/"));
        // Emptying the default configure set through the helper leaves no configure for the
        // registered device, so connect throws for it too.
        HidEventConfigureManagerTest.set("defaultConfigures_", new HashSet<HidEventConfigure>());
        assertThrows(IOException.class, () -> connect(7, "hid://gamepad/"));
        assertFalse(manager.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BUTTON_A, 7, FLAG_FROM_SYSTEM)));
        // The failed adapter is second in the list and must report that it is not connected.
        assertFalse(adapters.get(1).isConnected());
    }
}
