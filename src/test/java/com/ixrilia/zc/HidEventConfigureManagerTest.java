/*
 * Tests the static HidEventConfigureManager. Before each test, reset clears its cached configure
 * sets and version numbers by reflection and removes every application configure. conf builds an
 * in-memory configure, and xml wraps entries in a HIDConfigurations document. The tests cover the
 * bundled defaults, the QSApp file in external storage and when it may replace them, the
 * precedence of application configures, malformed files and rejected arguments.
 */
package com.ixrilia.zc;

import static android.view.KeyEvent.*;
import static com.ixrilia.zc.hid.android.HidEventConfigure.*;
import static com.ixrilia.zc.hid.android.HidEventConfigureManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;
import android.view.MotionEvent;

import com.ixrilia.internal.AndroidLibUtil;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.hid.android.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HidEventConfigureManagerTest {
    /**
     * A gamepad entry for both "default" and "Pad" with one button, BUTTON_A on KEYCODE_Q; tests
     * build variants by replacing parts of this string.
     */
    private static final String PAD_Q = "<HIDDeviceConfig deviceType=\"gamepad\"><DeviceName value=\"default\"/>"
            + "<DeviceName value=\"Pad\"/><ButtonList><Button buttonCode=\"BUTTON_A\" androidKeyCode=\"KEYCODE_Q\"/>"
            + "</ButtonList></HIDDeviceConfig>";

    /**
     * The fields are static, so null is passed as the target object.
     */
    static void set(String name, Object value) throws Exception {
        Field f = HidEventConfigureManager.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void reset() throws Exception {
        set("defaultConfigures_", null);
        set("qsappConfigures_", null);
        set("defaultConfiguresFileVersionNumber_", 0);
        set("qsappConfiguresFileVersionNumber_", 0);
        // Iterates over an array copy, so removing entries does not change the collection being
        // walked.
        for (HidEventConfigure c : getConfigures().toArray(new HidEventConfigure[0])) removeConfigure(c);
    }

    static HidEventConfigure conf(int type, String name, HidButton... buttons) {
        return new HidEventConfigure() {
            public List<HidButton> getButtonList() { return Arrays.asList(buttons); }
            public int getDeviceType() { return type; }
            public Set<String> getInputDeviceNameSet() { return Collections.singleton(name); }
            public List<HidJoystick> getJoystickList() { return Collections.emptyList(); }
        };
    }

    /**
     * A null version leaves out the version element; xml("2", PAD_Q) gives a HIDConfigurations
     * element holding a FileVersionNumber with value "2" followed by PAD_Q.
     */
    private static InputStream xml(String version, String entries) {
        return new ByteArrayInputStream(("<HIDConfigurations>" + (version == null ? "" : "<FileVersionNumber value=\""
                + version + "\"/>") + entries + "</HIDConfigurations>").getBytes());
    }

    /**
     * Throws NullPointerException when no configure matches.
     */
    private static int firstKey(String name, int type) {
        return findForInputDeviceName(name, type).getButtonList().get(0).getKeyCode();
    }

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static void loadWithQSApp(String version) throws Exception {
        // This is the same "Ixrilia" folder that AndroidLibUtil.getSharedInputFile reads;
        // loadDefaultConfiguration is expected to return true once the file is there.
        File dir = new File(Environment.getExternalStorageDirectory(), "Ixrilia");
        dir.mkdirs();
        Files.copy(xml(version, PAD_Q), new File(dir, "IxriliaHIDDefaultSettings.xml").toPath());
        assertTrue(loadDefaultConfiguration());
    }

    @Test
    public void loadsBundledAndNewerQSAppFiles() throws Exception {
        loadWithQSApp("2");
        // Version 2 is expected to replace the bundled gamepad default and add "Pad", while the
        // keyboard default still comes from the bundled file.
        assertEquals(KEYCODE_Q, firstKey("Pad", DEVICE_TYPE_GAMEPAD));
        assertEquals(KEYCODE_Q, firstKey("default", DEVICE_TYPE_GAMEPAD));
        assertEquals(KEYCODE_DPAD_UP, firstKey("default", DEVICE_TYPE_KEYBOARD));
    }

    @Test
    public void bundledFileHoldsGamepadAndKeyboardDefaults() {
        Application app = AndroidLibUtil.getApplication();
        AndroidLibUtil.setApplication(null);
        // False is expected both with no application and with only the bundled file, unlike
        // loadWithQSApp, which expects true.
        assertFalse(loadDefaultConfiguration());
        AndroidLibUtil.setApplication(app);
        assertFalse(loadDefaultConfiguration());
        // The one-argument lookup is expected to find the gamepad entry, and "Pad" is found only
        // once the QSApp file is loaded.
        HidEventConfigure pad = findForInputDeviceName("default");
        assertEquals(ButtonEvent.BUTTON_D, pad.getButtonList().get(7).getButtonCode());
        assertEquals(KEYCODE_DPAD_UP, pad.getButtonList().get(0).getKeyCode());
        assertEquals(MotionEvent.AXIS_Y, pad.getJoystickList().get(0).getYAxisId());
        assertEquals(8, findForInputDeviceName("default", DEVICE_TYPE_KEYBOARD).getButtonList().size());
        assertNull(findForInputDeviceName("Pad"));
    }

    @Test
    public void bundledEntryWinsOverQSAppOfSameVersionOrWhenOverrideIsOff() throws Exception {
        loadWithQSApp("1");
        // A QSApp file of version 1 is not expected to replace the bundled default.
        assertEquals(KEYCODE_DPAD_UP, firstKey("default", DEVICE_TYPE_GAMEPAD));
        set("qsappConfiguresFileVersionNumber_", 2);
        // The QSApp version is raised to 2, and the parsed defaults carry EnableOverride false, so
        // the bundled KEYCODE_W entry is expected to win over the newer QSApp file.
        Method parse = HidEventConfigureManager.class.getDeclaredMethod("_loadConfigurationFromInputStream",
                Set.class, InputStream.class);
        parse.setAccessible(true);
        Set<HidEventConfigure> defaults = new HashSet<>();
        parse.invoke(null, defaults, xml("1", PAD_Q.replace("KEYCODE_Q", "KEYCODE_W")
                .replace("<ButtonList>", "<EnableOverride value=\"false\"/><ButtonList>")));
        set("defaultConfigures_", defaults);
        assertEquals(KEYCODE_W, firstKey("default", DEVICE_TYPE_GAMEPAD));
    }

    @Test
    public void applicationConfiguresComeFirst() throws Exception {
        loadDefaultConfiguration();
        HidEventConfigure mine = conf(DEVICE_TYPE_GAMEPAD, "default", new HidButton(1, "u", KEYCODE_E));
        addConfigure(mine);
        // Application configures are expected to come before the loaded defaults; adding the same
        // one twice throws.
        assertSame(mine, findForInputDeviceName("default"));
        assertThrows(IllegalArgumentException.class, () -> addConfigure(mine));
        removeConfigure(mine);
        assertEquals(KEYCODE_DPAD_UP, firstKey("default", DEVICE_TYPE_GAMEPAD));
        loadConfigurationFromInputStream(xml(null, PAD_Q));
        assertEquals(KEYCODE_Q, firstKey("default", DEVICE_TYPE_GAMEPAD));
        // The bad version element comes after the "Kept" entry, so the expected IOException leaves
        // that entry loaded.
        assertThrows(IOException.class, () -> loadConfigurationFromInputStream(
                xml(null, PAD_Q.replace("Pad", "Kept") + "<FileVersionNumber value=\"x\"/>")));
        assertEquals(KEYCODE_Q, firstKey("Kept", DEVICE_TYPE_GAMEPAD));
    }

    @Test
    public void malformedFilesFail() {
        // The cases are version 0, two version elements, a button list outside a device, a
        // DeviceName without a value, a button without a key code, an arcade device with a key
        // code button, a non-numeric axis max, and an unclosed element.
        String[] bad = {
            "<FileVersionNumber value=\"0\"/>",
            "<FileVersionNumber value=\"1\"/><FileVersionNumber value=\"2\"/>",
            "<ButtonList/>",
            PAD_Q.replace("<DeviceName value=\"default\"/>", "<DeviceName/>"),
            PAD_Q.replace(" androidKeyCode=\"KEYCODE_Q\"", ""),
            PAD_Q.replace("gamepad", "arcade"),
            "<HIDDeviceConfig><JoystickList><Joystick><XAxis axisId=\"AXIS_X\" max=\"a\" min=\"0\" flat=\"0\"/>"
                    + "</Joystick></JoystickList></HIDDeviceConfig>",
            "<HIDDeviceConfig>",
        };
        for (String entries : bad) {
            // The entries string is the assertion message, so a failure names its case.
            assertThrows(entries, IOException.class, () -> loadConfigurationFromInputStream(xml(null, entries)));
        }
        // A null stream is an argument error rather than an IOException.
        assertThrows(IllegalArgumentException.class, () -> loadConfigurationFromInputStream(null));
    }

    @Test
    public void addAndFindRejectWrongArguments() {
        HidButton plain = new HidButton(1, "a", KEYCODE_A);
        HidButton arcade = new ArcadeButton(1, "a", ArcadeButton.KEY_1);
        // Rejected: null, a gamepad mixing plain and arcade buttons, a keyboard with an arcade
        // button, an arcade device with a plain button, and device type 0; none of them may be
        // added.
        for (HidEventConfigure c : new HidEventConfigure[] {null, conf(DEVICE_TYPE_GAMEPAD, "x", plain, arcade),
                conf(DEVICE_TYPE_KEYBOARD, "x", arcade), conf(DEVICE_TYPE_ARCADE, "x", arcade, plain), conf(0, "x")}) {
            assertThrows(IllegalArgumentException.class, () -> addConfigure(c));
        }
        assertTrue(getConfigures().isEmpty());
        // An arcade configure with only arcade buttons is accepted.
        addConfigure(conf(DEVICE_TYPE_ARCADE, "x", arcade));
        assertThrows(IllegalArgumentException.class, () -> findForInputDeviceName(null));
        // Type 4 is outside the three device types.
        assertThrows(IllegalArgumentException.class, () -> findForInputDeviceName("x", 4));
        assertThrows(IllegalArgumentException.class, () -> removeConfigure(null));
    }
}
