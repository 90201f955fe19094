/*
 * Keeps three pools of HID device configurations and resolves a device name and device type to one
 * of them. The pools are: entries added at runtime or loaded from a caller's stream, entries
 * parsed from the app's assets settings file, and entries parsed from a shared file obtained
 * through QSApp. One private pull-parser routine turns configuration XML into
 * _OverridableHidEventConfigure entries for any pool and returns the file's FileVersionNumber. The
 * two file-backed pools stay null until loadDefaultConfiguration succeeds, so until then lookups
 * see only the runtime set. Lookup tries the runtime set first, then chooses between the QSApp and
 * default matches by file version and the default entry's override flag; all state is static and
 * shared by every caller.
 */
package com.ixrilia.zc.hid.android;

import android.app.Application;
import android.util.Log;
import android.view.KeyEvent;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * <p>
 * This class contains APIs for the configuration of the APP. You can get, add and remove the configurations of the APP
 * by this class.
 * </p>
 */

public class HidEventConfigureManager {
	/**
	 * <p>
	 * Default configuration name
	 * </p>
	 */
	public static final String DEFAULT_CONFIG_NAME = "default";

	/**
	 * Log tag used by every message this class writes, including those formatted by _outErr.
	 */
	private static final String TAG = HidEventConfigureManager.class.getSimpleName();
	/**
	 * The same file name is used twice: once as an asset name in
	 * _loadDefaultConfigurationFromSettingFile and once as the shared file name in
	 * _loadConfigurationFromQSApp.
	 */
	static final String _DEFAULT_SETTINGS_FILENAME = "IxriliaHIDDefaultSettings.xml";

	/**
	 * Element names below are matched with String.equals, so case and spelling must match exactly;
	 * any other element name is warned about and skipped together with its whole subtree.
	 */
	private static final String _TAG_NAME_ARCADEBUTTON = "ArcadeButton";

	private static final String _TAG_NAME_BUTTON = "Button";

	private static final String _TAG_NAME_BUTTONLIST = "ButtonList";

	private static final String _TAG_NAME_DEVICENAME = "DeviceName";

	private static final String _TAG_NAME_ENABLEOVERRIDE = "EnableOverride";

	private static final String _TAG_NAME_FILEVERSIONNUMBER = "FileVersionNumber";

	private static final String _TAG_NAME_HIDCONFIGURATIONS = "HIDConfigurations";

	private static final String _TAG_NAME_HIDDEVICECONFIG = "HIDDeviceConfig";

	private static final String _TAG_NAME_JOYSTICK = "Joystick";

	private static final String _TAG_NAME_JOYSTICKLIST = "JoystickList";

	private static final String _TAG_NAME_XAXIS = "XAxis";

	private static final String _TAG_NAME_YAXIS = "YAxis";

	/**
	 * Attribute names below are read with getAttributeValue(null, name), that is, with no
	 * namespace; a missing attribute comes back as null and most callers treat that as a hard
	 * error.
	 */
	private static final String _TAG_PROP_NAME_ANDROIDKEYCODE = "androidKeyCode";

	private static final String _TAG_PROP_NAME_ARCADEKEY = "arcadeKey";

	private static final String _TAG_PROP_NAME_AXISID = "axisId";

	private static final String _TAG_PROP_NAME_BUTTONCODE = "buttonCode";

	private static final String _TAG_PROP_NAME_BUTTONLABEL = "label";

	private static final String _TAG_PROP_NAME_DEVICETYPE = "deviceType";

	private static final String _TAG_PROP_NAME_FLAT = "flat";

	private static final String _TAG_PROP_NAME_MAX = "max";

	private static final String _TAG_PROP_NAME_MIN = "min";

	private static final String _TAG_PROP_NAME_VALUE = "value";

	/**
	 * Severity codes for _outErr, which maps them to Log.e, Log.w and Log.i respectively; any
	 * other value makes _outErr log nothing.
	 */
	private static final int _T_ERR = 0;

	private static final int _T_WRN = 1;

	private static final int _T_INF = 2;

	/**
	 * FileVersionNumber of the assets file once loaded, 0 when not loaded or when loading failed,
	 * and -1 when the file has no FileVersionNumber element; compared with the QSApp version
	 * during lookup.
	 */
	private static int defaultConfiguresFileVersionNumber_;

	/**
	 * Null until _loadDefaultConfigurationFromSettingFile succeeds; it is set back to null on
	 * failure, so the next loadDefaultConfiguration call tries again instead of keeping a partial
	 * set.
	 */
	private static Set<HidEventConfigure> defaultConfigures_;

	/**
	 * Same rules as the default version number, for the shared QSApp file: 0 when not loaded or
	 * failed, -1 when the file carries no FileVersionNumber.
	 */
	private static int qsappConfiguresFileVersionNumber_;

	/**
	 * Null until _loadConfigurationFromQSApp succeeds and reset to null on failure; lookups skip
	 * this pool while it is null.
	 */
	private static Set<HidEventConfigure> qsappConfigures_;

	/**
	 * Runtime pool filled by addConfigure and loadConfigurationFromInputStream and emptied by
	 * removeConfigure; duplicates are detected by Set.add. Iterating it must happen while holding
	 * its lock, as findForInputDeviceName does.
	 */
	private static final Set<HidEventConfigure> configures_ = Collections
			.synchronizedSet(new HashSet<HidEventConfigure>());

	/**
	 * Live read-only view returned by getConfigures; later adds and removes on configures_ show
	 * through it, while callers cannot change the pool through it.
	 */
	private static final Set<HidEventConfigure> configuresProxy_ = Collections
			.unmodifiableSet(HidEventConfigureManager.configures_);

	/**
	 * Configuration produced by the XML parser: it returns the parsed values as given and adds the
	 * EnableOverride flag, which lookup consults only when this object is the default-file match
	 * competing with a QSApp match.
	 */
	private static class _OverridableHidEventConfigure extends HidEventConfigure {
		/**
		 * Defaults to true in the parser unless the entry has an EnableOverride element whose
		 * value parses to false.
		 */
		private boolean EnableOverride;

		private Set<String> DeviceNameSet;

		private List<HidButton> ButtonList;

		private List<HidJoystick> JoystickList;

		private int DeviceType;

		/**
		 * <p>
		 * construct an HidEventConfigure with given deviceNameSet, button list, joystick list and enable override
		 * </p>
		 * 
		 * @param deviceNameSet
		 *            Device name set
		 * @param deviceType
		 *            Device type
		 * @param buttonList
		 *            Button list
		 * @param joystickList
		 *            Joystick list
		 * @param enableOverride
		 *            Enable override
		 */
		public _OverridableHidEventConfigure(Set<String> deviceNameSet, int deviceType, List<HidButton> buttonList,
				List<HidJoystick> joystickList, boolean enableOverride) {
			// Stores the caller's references as they are, so the set and lists built by the parser
			// become the objects returned by the getters.
			this.DeviceNameSet = deviceNameSet;
			this.ButtonList = buttonList;
			this.JoystickList = joystickList;
			this.EnableOverride = enableOverride;
			this.DeviceType = deviceType;
		}

		@Override
		public List<HidButton> getButtonList() {
			return this.ButtonList;
		}

		@Override
		public int getDeviceType() {
			return this.DeviceType;
		}

		@Override
		public Set<String> getInputDeviceNameSet() {
			return this.DeviceNameSet;
		}

		@Override
		public List<HidJoystick> getJoystickList() {
			return this.JoystickList;
		}

		/**
		 * <p>
		 * Whether this HidEventConfigure can be overrided by external configuration.
		 * </p>
		 * 
		 * @return Whether this HidEventConfigure can be overrided by external configuration.
		 */
		public boolean isEnableOverride() {
			return this.EnableOverride;
		}
	}

	/**
	 * <p>
	 * Map string "deviceType" to device type integer. For internal use only.
	 * </p>
	 */
	private static Map<String, Integer> _DevTypeMap = new HashMap<String, Integer>();

	static {
		// Keys are matched exactly; any other deviceType string makes the parser mark the entry as
		// -1 and drop it at its end tag, while an absent attribute leaves the type at 0.
		_DevTypeMap.put("gamepad", HidEventConfigure.DEVICE_TYPE_GAMEPAD);
		_DevTypeMap.put("keyboard", HidEventConfigure.DEVICE_TYPE_KEYBOARD);
		_DevTypeMap.put("arcade", HidEventConfigure.DEVICE_TYPE_ARCADE);
	}

	/**
	 * Parses configuration XML as one event loop over a pull parser, with a boolean per open
	 * element and depth checks relative to the open HIDDeviceConfig, and adds each finished entry
	 * to destination. It returns the FileVersionNumber value, or -1 when the file has none or no
	 * parser can be created or fed. Any structural or value error is logged through _outErr and
	 * ends the parse with an IOException. Entries whose end tag was reached before the error have
	 * already been added to destination and are not taken back.
	 */
	private static int _loadConfigurationFromInputStream(Set<HidEventConfigure> destination, InputStream source)
			throws IllegalArgumentException, IOException {
		// XmlPullParser for parsing the input stream.
		XmlPullParser parser = null;
		// Return value: The FileVersionNumber of this file which load. If
		// no "FileVersionNumber" found, return -1.
		int loadFileVersion = -1;
		// Error handling.
		if ((destination == null) || (source == null)) {
			// Both arguments are checked before any parsing, so a null stream never reaches the
			// parser.
			throw new IllegalArgumentException();
		}
		try {
			// If no XmlPullParser implementation can be created, the method returns -1 without
			// logging and leaves destination untouched.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
		} catch (XmlPullParserException e) {
			// Can't find any implementation.
			return -1;
		}
		try {
			// A null encoding lets the parser detect the encoding from the stream itself.
			parser.setInput(source, null);
		} catch (XmlPullParserException e) {
			return -1;
		}
		// True only between the start and end tags of the HIDConfigurations root;
		// FileVersionNumber and HIDDeviceConfig are rejected outside it.
		boolean hasConfigurations = false;
		// Depth of the currently open HIDDeviceConfig, which the checks force to 2. Its direct
		// children sit at +1, Button, ArcadeButton and Joystick at +2, and XAxis and YAxis at +3.
		int elementDepth_HIDDeviceConfig = 0;
		// While true, every start tag is ignored with a warning, and only the end tag that matches
		// skippedElementName at skippedElementDepth turns skipping off.
		boolean isElementSkipped = false;
		// Name and depth of the unknown element whose content is skipped.
		String skippedElementName = null;
		int skippedElementDepth = 0;
		// Each elementName_ flag records that the element of that name is open, or for
		// EnableOverride and the axes already seen, within the current parent; these flags are
		// what let child elements pass their checks.
		boolean elementName_HIDDeviceConfig = false;
		boolean elementName_EnableOverride = false;
		boolean elementName_ButtonList = false;
		boolean elementName_Button = false;
		boolean elementName_ArcadeButton = false;
		boolean elementName_Joystick = false;
		boolean elementName_JoystickList = false;
		boolean elementName_XAxis = false;
		boolean elementName_YAxis = false;
		// Data of the HIDDeviceConfig entry being read.
		String[] buttonLabel = null;
		boolean EnableOverride = true;
		int buttonID = 0;
		int joyStickID = 0;
		// Axis values start as flat 0, max 1, min -1 and id -1, and every Joystick start tag
		// resets them to these values, so an axis element that is left out keeps them.
		float xAxis_flat = 0.0F;
		float xAxis_max = 1.0F;
		float xAxis_min = -1.0F;
		int xAxis_id = -1;
		float yAxis_flat = 0.0F;
		float yAxis_max = 1.0F;
		float yAxis_min = -1.0F;
		int yAxis_id = -1;
		// Collects every accepted name across the whole file as "name;deviceType=N". The same
		// device name is therefore rejected a second time only when it appears again under the
		// same device type, for example twice in gamepad entries, but is accepted once in a
		// gamepad entry and once in an arcade entry.
		Set<String> deviceNameSet = Collections.synchronizedSet(new HashSet<String>());
		Set<String> currentDeviceNameSet = null;
		List<HidButton> buttonList = null;
		List<HidJoystick> joystickList = null;
		// Only seeds currentDeviceType; each HIDDeviceConfig start tag then sets currentDeviceType
		// from its own attribute.
		int deviceType = HidEventConfigure.DEVICE_TYPE_GAMEPAD;
		int currentDeviceType = deviceType;
		// These values carry over from one Button or ArcadeButton to the next, and -1 serves as
		// the marker for a name that could not be resolved, which the element's end tag then
		// replaces.
		int buttonCode = 0;
		int keyCode = 0;
		int arcadeKey = 0;
		try {
			// The loop starts from the parser's current event, which is START_DOCUMENT, and
			// advances with next() at the bottom of every pass until END_DOCUMENT is reached.
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (!isElementSkipped) {
						if (name.equals(_TAG_NAME_HIDCONFIGURATIONS)) {
							// The root must be the outermost element at depth 1; anywhere else the
							// whole parse fails.
							if (parser.getDepth() != 1) {
								_outErr(_T_ERR, parser.getPositionDescription(), parser.getName(), null, "Element depth error.");
								throw new Exception();
							}
							hasConfigurations = true;
						} else if (name.equals(_TAG_NAME_FILEVERSIONNUMBER)) {
							// FileVersionNumber must be a direct child of the root, may appear
							// only once, and must hold a positive integer; a value of "0" or "-3"
							// fails the positive check, and "abc" or a missing value fails the
							// number check.
							if ((!hasConfigurations)
									|| (parser.getDepth() != 2)) {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_FILEVERSIONNUMBER, null, "Element depth error.");
								throw new Exception();
							}
							if (loadFileVersion != -1) {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_FILEVERSIONNUMBER, null, "Duplication.");
								throw new Exception();
							}
							String str_FileVersion = parser.getAttributeValue(null, _TAG_PROP_NAME_VALUE);
							try {
								// Integer.valueOf throws NumberFormatException for a null string
								// as well, so a missing value attribute is reported here as not a
								// number.
								loadFileVersion = Integer.valueOf(str_FileVersion).intValue();
							} catch (NumberFormatException e) {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_FILEVERSIONNUMBER, _TAG_PROP_NAME_VALUE, 
										"\"" + parser.getAttributeValue(null, _TAG_PROP_NAME_VALUE) + "\" is not a number.");
								throw new Exception();
							}
							if (loadFileVersion <= 0) {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_FILEVERSIONNUMBER, _TAG_PROP_NAME_VALUE, 
										"\"" + parser.getAttributeValue(null, _TAG_PROP_NAME_VALUE) + "\" is less than 0.");
								throw new Exception();
							}
						} else if (name.equals(_TAG_NAME_HIDDEVICECONFIG)) {
							// HIDDeviceConfig is only accepted as a direct child of the root. Each
							// one starts with a clean slate: override true, no names and no lists,
							// and its type comes from deviceType, staying 0 when the attribute is
							// absent and becoming -1 when the string is not in _DevTypeMap.
							if ((hasConfigurations)
									&& (parser.getDepth() == 2)) {
								elementName_HIDDeviceConfig = true;
								elementDepth_HIDDeviceConfig = parser.getDepth();
								EnableOverride = true;
								currentDeviceNameSet = null;
								buttonList = null;
								joystickList = null;
								elementName_EnableOverride = false;
								currentDeviceType = 0;
								String deviceTypeStr = parser.getAttributeValue(null, _TAG_PROP_NAME_DEVICETYPE);
								if (deviceTypeStr != null) {
									if (_DevTypeMap.get(deviceTypeStr) != null) {
										currentDeviceType = _DevTypeMap.get(deviceTypeStr)
												.intValue();
									} else {
										currentDeviceType = -1;
									}
								}
							} else {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_HIDDEVICECONFIG, 
										null, "Element depth error.");
								throw new Exception();
							}
						} else if (name.equals(_TAG_NAME_ENABLEOVERRIDE)) {
							// Only one EnableOverride per entry is allowed. Boolean.valueOf yields
							// true only for "true" in any letter case, so a value such as "yes" or
							// "1" turns override off.
							if ((elementName_HIDDeviceConfig)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig + 1)) {
								if (!elementName_EnableOverride) {
									if (parser.getAttributeValue(null, _TAG_PROP_NAME_VALUE) == null) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_ENABLEOVERRIDE, 
												_TAG_PROP_NAME_VALUE, "not found.");
										throw new Exception();
									} 
									elementName_EnableOverride = true;
									EnableOverride = Boolean.valueOf(parser.getAttributeValue(null, _TAG_PROP_NAME_VALUE)).booleanValue();
								} else {
									_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_ENABLEOVERRIDE, 
											null, "Duplication.");
									throw new Exception();
								}
							} else {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_ENABLEOVERRIDE, 
										null, "Element depth error.");
								throw new Exception();
							}
						} else if (name.equals(_TAG_NAME_DEVICENAME)) {
							// DeviceName must be a direct child of the entry and carry a value.
							// The file-wide key uses the type from the enclosing HIDDeviceConfig,
							// which was already read at its start tag, so a repeated name is
							// warned about and ignored instead of failing the parse.
							if ((elementName_HIDDeviceConfig)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig + 1)) {
								if (parser.getAttributeValue(null, _TAG_PROP_NAME_VALUE) == null) {
									_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_DEVICENAME, 
											_TAG_PROP_NAME_VALUE, "not found.");
									throw new Exception();
								}
								String devNameAndType = parser.getAttributeValue(null, _TAG_PROP_NAME_VALUE) + 
										";" + _TAG_PROP_NAME_DEVICETYPE + "=" + currentDeviceType;
								if (deviceNameSet.add(devNameAndType)) {
									if (currentDeviceNameSet == null){
										// The per-entry set is created lazily, so an entry whose
										// names were all rejected keeps a null set and is dropped
										// at its end tag.
										currentDeviceNameSet = new HashSet<String>();
									}
									if (!currentDeviceNameSet.add(parser.getAttributeValue(null, _TAG_PROP_NAME_VALUE))) {
										_outErr(_T_WRN, parser.getPositionDescription(), _TAG_NAME_DEVICENAME, 
												_TAG_PROP_NAME_VALUE, "Device name \""	+ parser.getAttributeValue(null, _TAG_PROP_NAME_VALUE) 
												+ "\" repeated. Ignore.");
									}
								} else {
									_outErr(_T_WRN, parser.getPositionDescription(), _TAG_NAME_DEVICENAME, 
											_TAG_PROP_NAME_VALUE, "Device name \""
											+ parser.getAttributeValue(null, _TAG_PROP_NAME_VALUE) 
											+ "\" repeated. Ignore.");
								}
							} else {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_DEVICENAME, 
										null, "Element depth error.");
								throw new Exception();
							}
						} else if (name.equals(_TAG_NAME_BUTTONLIST)) {
							// At most one ButtonList per entry; buttonID restarts at 0 and serves
							// only as a running index in the log lines.
							if ((elementName_HIDDeviceConfig)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig + 1)) {
								if (buttonList == null) {
									buttonList = new ArrayList<HidButton>();
									elementName_ButtonList = true;
									buttonID = 0;
								} else {
									_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_BUTTONLIST, 
											null, "Duplication.");
									throw new Exception();
								}
							} else {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_BUTTONLIST, 
										null, "Element depth error.");
								throw new Exception();
							}
						} else if (name.equals(_TAG_NAME_BUTTON)) {
							// Button is only valid inside an open ButtonList of a non-arcade
							// entry. Both attributes name public static int fields: buttonCode is
							// looked up in com.ixrilia.zc.event.ButtonEvent and androidKeyCode in
							// KeyEvent, so for example "KEYCODE_BUTTON_A" resolves to
							// KeyEvent.KEYCODE_BUTTON_A.
							if ((elementName_ButtonList)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig + 2)) {
								if (currentDeviceType != HidEventConfigure.DEVICE_TYPE_ARCADE) {
									if (parser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONCODE) == null) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_BUTTON, 
												_TAG_PROP_NAME_BUTTONCODE, "not found.");
										throw new Exception();
									}
									elementName_Button = true;
									elementName_ArcadeButton = false;
									buttonLabel = new String[1];
									try {
										Field tempField = Class.forName("com.ixrilia.zc.event.ButtonEvent").getField(
												parser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONCODE));
										buttonCode = tempField.getInt(null);
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (SecurityException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (NoSuchFieldException e) {
										// An unknown button code name is only a warning. Both
										// codes become -1, which also makes the key code lookup
										// below skip its assignment, and the end tag later turns
										// these markers into stored values.
										_outErr(_T_WRN, parser.getPositionDescription(), _TAG_NAME_BUTTON, 
												_TAG_PROP_NAME_BUTTONCODE, "\""	+ parser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONCODE) 
										+ "\" cannot be used. This button code is not valid on this Ixrilia SDK.");
										buttonCode = -1;
										keyCode = -1;
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
										throw new Exception();
									}
									// androidKeyCode is required even when the button code was
									// unknown, so a Button without it fails the whole parse.
									if (parser.getAttributeValue(null, _TAG_PROP_NAME_ANDROIDKEYCODE) == null) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_BUTTON, 
												_TAG_PROP_NAME_ANDROIDKEYCODE, "not found.");
										throw new Exception();
									}
									try {
										Field tempField = Class.forName("android.view.KeyEvent").getField(
												parser.getAttributeValue(null, _TAG_PROP_NAME_ANDROIDKEYCODE));
										// An invalid button code leaves the key code unset.
										if (keyCode != -1) {
											keyCode = tempField.getInt(null);
										}
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (SecurityException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (NoSuchFieldException e) {
										// An unknown key name is a warning too; the -1 marker is
										// turned into a code beyond the key code range at the end
										// tag.
										_outErr(_T_WRN, parser.getPositionDescription(), _TAG_NAME_BUTTON, 
												_TAG_PROP_NAME_ANDROIDKEYCODE, "\""	+ parser.getAttributeValue(null, _TAG_PROP_NAME_ANDROIDKEYCODE) 
												+ "\" cannot be used. This key code is not valid on this device.");
										keyCode = -1;
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
										throw new Exception();
									}
									// The label attribute may be null; any TEXT event inside the
									// element replaces it before the end tag stores it.
									buttonLabel[0] = parser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONLABEL);
								} else {
									_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_BUTTON, 
											null, "This element cannot be used for this device type.");
									throw new Exception();
								}
							} else {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_BUTTON, 
										null, "Element depth error.");
								throw new Exception();
							}
						} else if (name.equals(_TAG_NAME_ARCADEBUTTON)) {
							// Mirror of the Button branch for arcade entries only: the button code
							// again comes from ButtonEvent, while arcadeKey names a public static
							// int field of ArcadeButton.
							if ((elementName_ButtonList)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig + 2)) {
								if (currentDeviceType == HidEventConfigure.DEVICE_TYPE_ARCADE) {
									if (parser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONCODE) == null) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_ARCADEBUTTON, 
												_TAG_PROP_NAME_BUTTONCODE, "not found.");
										throw new Exception();
									}
									elementName_ArcadeButton = true;
									elementName_Button = false;
									buttonLabel = new String[1];
									try {
										Field tempField = Class.forName("com.ixrilia.zc.event.ButtonEvent").getField(
												parser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONCODE));
										buttonCode = tempField.getInt(null);
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (SecurityException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (NoSuchFieldException e) {
										// An unknown button code sets both the button code and the
										// arcade key to -1, so the arcade key lookup below leaves
										// its value alone; both become 0 at the end tag.
										_outErr(_T_WRN, parser.getPositionDescription(), _TAG_NAME_ARCADEBUTTON, 
												_TAG_PROP_NAME_BUTTONCODE, "\"" 
												+ parser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONCODE) 
												+ "\" cannot be used. This button code is not valid on this Ixrilia SDK.");
										buttonCode = -1;
										arcadeKey = -1;
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
										throw new Exception();
									}
									if (parser.getAttributeValue(null, _TAG_PROP_NAME_ARCADEKEY) == null) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_ARCADEBUTTON, 
												_TAG_PROP_NAME_ARCADEKEY, "not found.");
										throw new Exception();
									}
									try {
										// This lookup runs only after the arcadeKey attribute was
										// found present; an unknown field name is a warning, while
										// other reflection failures end the parse.
										Field tempField = Class.forName("com.ixrilia.zc.hid.android.ArcadeButton").getField(parser.getAttributeValue(null, _TAG_PROP_NAME_ARCADEKEY));
										// An invalid button code leaves the arcade key unset.
										if (arcadeKey != -1) {
											arcadeKey = tempField.getInt(null);
										}
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (SecurityException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (NoSuchFieldException e) {
										_outErr(_T_WRN, parser.getPositionDescription(), _TAG_NAME_ARCADEBUTTON, 
												_TAG_PROP_NAME_ARCADEKEY, "\"" 
												+ parser.getAttributeValue(null, _TAG_PROP_NAME_ARCADEKEY) 
												+ "\" cannot be used. This Arcade Key code is not valid on this Ixrilia SDK.");
										arcadeKey = -1;
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
										throw new Exception();
									}
									buttonLabel[0] = parser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONLABEL);
								} else {
									_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_ARCADEBUTTON, 
											null, "This element cannot be used for this device type.");
									throw new Exception();
								}
							} else {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_ARCADEBUTTON, 
										null, "Element depth error.");
								throw new Exception();
							}
						} else if (name.equals(_TAG_NAME_JOYSTICKLIST)) {
							if ((elementName_HIDDeviceConfig)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig + 1)) {
								if (joystickList == null) {
									joystickList = new ArrayList<HidJoystick>();
									elementName_JoystickList = true;
									joyStickID = 0;
								} else {
									_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_JOYSTICKLIST, 
											null, "Duplication.");
									throw new Exception();
								}
							} else {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_JOYSTICKLIST, 
										null, "Element depth error.");
								throw new Exception();
							}
						} else if (name.equals(_TAG_NAME_JOYSTICK)) {
							// Joystick must sit directly inside an open JoystickList. Its axes are
							// optional, and resetting the axis flags here lets each joystick
							// declare its own XAxis and YAxis once.
							if ((elementName_JoystickList)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig + 2)) {
								elementName_Joystick = true;
								xAxis_flat = 0.0F;
								xAxis_max = 1.0F;
								xAxis_min = -1.0F;
								xAxis_id = -1;
								yAxis_flat = 0.0F;
								yAxis_max = 1.0F;
								yAxis_min = -1.0F;
								yAxis_id = -1;
								elementName_XAxis = false;
								elementName_YAxis = false;
							} else {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_JOYSTICK, 
										null, "Element depth error.");
								throw new Exception();
							}
						} else if (name.equals(_TAG_NAME_XAXIS)) {
							// XAxis must be a direct child of the open Joystick and may appear
							// once. axisId names a MotionEvent field, for example "AXIS_X"
							// resolves to MotionEvent.AXIS_X, and max, min and flat must all be
							// present as floats, such as max="1.0" min="-1.0" flat="0.1".
							if ((elementName_Joystick)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig + 3)) {
								if (!elementName_XAxis) {
									if (parser.getAttributeValue(null, _TAG_PROP_NAME_AXISID) == null) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_XAXIS, 
												_TAG_PROP_NAME_AXISID, "not found.");
										throw new Exception();
									}
									elementName_XAxis = true;
									try {
										Field tempField = Class.forName("android.view.MotionEvent").getField(parser.getAttributeValue(null, _TAG_PROP_NAME_AXISID));
										xAxis_id = tempField.getInt(null);
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (SecurityException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (NoSuchFieldException e) {
										// An unknown axis name is only a warning and leaves the id
										// at -1, while the max, min and flat values are still read
										// and checked.
										_outErr(_T_WRN, parser.getPositionDescription(), _TAG_NAME_XAXIS, 
												_TAG_PROP_NAME_AXISID, "\"" 
												+ parser.getAttributeValue(null, _TAG_PROP_NAME_AXISID) 
												+ "\" cannot be used. This axis id is not valid on this device.");
										xAxis_id = -1;
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
										throw new Exception();
									}
									try {
										if (parser.getAttributeValue(null, _TAG_PROP_NAME_MAX) != null) {
											// Float.valueOf accepts forms such as "1", "1.0" or
											// "1e0"; any text it cannot parse is reported as not a
											// number and ends the parse.
											xAxis_max = Float.valueOf(parser.getAttributeValue(null, _TAG_PROP_NAME_MAX));
										} else {
											_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_XAXIS, 
													_TAG_PROP_NAME_MAX, "not found.");
											throw new Exception();
										}
									} catch (NumberFormatException e) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_XAXIS, 
												_TAG_PROP_NAME_MAX, "\"" + parser.getAttributeValue(null, _TAG_PROP_NAME_MAX) 
												+ "\" is not a number.");
										throw new Exception();
									}
									try {
										if (parser.getAttributeValue(null, _TAG_PROP_NAME_MIN) != null) {
											xAxis_min = Float.valueOf(parser.getAttributeValue(null, _TAG_PROP_NAME_MIN));
										} else {
											_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_XAXIS, 
													_TAG_PROP_NAME_MIN, "not found.");
											throw new Exception();
										}
									} catch (NumberFormatException e) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_XAXIS, 
												_TAG_PROP_NAME_MIN, "\""
												+ parser.getAttributeValue(null, _TAG_PROP_NAME_MIN) 
												+ "\" is not a number.");
										throw new Exception();
									}
									if (parser.getAttributeValue(null, _TAG_PROP_NAME_FLAT) == null) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_XAXIS, 
												_TAG_PROP_NAME_FLAT, "not found.");
										throw new Exception();
									}
									try {
										xAxis_flat = Float.valueOf(parser.getAttributeValue(null, _TAG_PROP_NAME_FLAT));
									} catch (NumberFormatException e) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_XAXIS, 
												_TAG_PROP_NAME_FLAT, "\"" 
												+ parser.getAttributeValue(null, _TAG_PROP_NAME_FLAT) 
												+ "\" is not a number.");
										throw new Exception();
									}
								} else {
									_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_XAXIS, 
											null, "Duplication.");
									throw new Exception();
								}
							} else {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_XAXIS, 
										null, "Element depth error.");
								throw new Exception();
							}
						} else if (name.equals(_TAG_NAME_YAXIS)) {
							// Same rules as XAxis, applied to the second axis of the same
							// Joystick.
							if ((elementName_Joystick)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig + 3)) {
								if (!elementName_YAxis) {
									if (parser.getAttributeValue(null, _TAG_PROP_NAME_AXISID) == null) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_YAXIS, 
												_TAG_PROP_NAME_AXISID, "not found.");
										throw new Exception();
									}
									elementName_YAxis = true;
									try {
										Field tempField = Class.forName("android.view.MotionEvent").getField(parser.getAttributeValue(null, _TAG_PROP_NAME_AXISID));
										yAxis_id = tempField.getInt(null);
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (SecurityException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (NoSuchFieldException e) {
										_outErr(_T_WRN, parser.getPositionDescription(), _TAG_NAME_YAXIS, 
												_TAG_PROP_NAME_AXISID, "\"" 
												+ parser.getAttributeValue(null, _TAG_PROP_NAME_AXISID) 
												+ "\" cannot be used. This axis id is not valid on this device.");
										yAxis_id = -1;
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
										throw new Exception();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
										throw new Exception();
									}
									try {
										if (parser.getAttributeValue(null, _TAG_PROP_NAME_MAX) != null) {
											yAxis_max = Float.valueOf(parser.getAttributeValue(null, _TAG_PROP_NAME_MAX));
										} else {
											_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_YAXIS, 
													_TAG_PROP_NAME_MAX, "not found.");
											throw new Exception();
										}
									} catch (NumberFormatException e) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_YAXIS, 
												_TAG_PROP_NAME_MAX, "\"" + parser.getAttributeValue(null, _TAG_PROP_NAME_MAX) 
												+ "\" is not a number.");
										throw new Exception();
									}
									try {
										if (parser.getAttributeValue(null, _TAG_PROP_NAME_MIN) != null) {
											yAxis_min = Float.valueOf(parser.getAttributeValue(null, _TAG_PROP_NAME_MIN));
										} else {
											_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_YAXIS, 
													_TAG_PROP_NAME_MIN, "not found.");
											throw new Exception();
										}
									} catch (NumberFormatException e) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_YAXIS, 
												_TAG_PROP_NAME_MIN, "\"" + parser.getAttributeValue(null, _TAG_PROP_NAME_MIN) 
												+ "\" is not a number.");
										throw new Exception();
									}
									if (parser.getAttributeValue(null, _TAG_PROP_NAME_FLAT) == null) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_YAXIS, 
												_TAG_PROP_NAME_FLAT, "not found.");
										throw new Exception();
									}
									try {
										yAxis_flat = Float.valueOf(parser.getAttributeValue(null, _TAG_PROP_NAME_FLAT));
									} catch (NumberFormatException e) {
										_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_YAXIS, 
												_TAG_PROP_NAME_FLAT, "\""
												+ parser.getAttributeValue(null, _TAG_PROP_NAME_FLAT) + "\" is not a number.");
										throw new Exception();
									}
								} else {
									_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_YAXIS, 
											null, "Duplication.");
									throw new Exception();
								}
							} else {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_YAXIS, 
										null, "Element depth error.");
								throw new Exception();
							}
						} else {
							// For an unknown start tag, its name and depth are remembered so that
							// all of its content is ignored. Matching on depth as well as name
							// means an inner element with the same name does not end the skip
							// early: for <Extra><Extra/></Extra> at depth 3, only the outer end
							// tag at depth 3 resumes parsing.
							_outErr(_T_WRN, parser.getPositionDescription(), parser.getName(), 
									null, "Unknown tag name.");
							// Skip this element until its end tag.
							skippedElementDepth = parser.getDepth();
							isElementSkipped = true;
							skippedElementName = name;
						}
					} else {
						_outErr(_T_WRN, parser.getPositionDescription(), parser.getName(), 
								null, "Element is skipped.");
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (!isElementSkipped) {
						// A closing root tag without an open root is an error; after a valid
						// close, later FileVersionNumber or HIDDeviceConfig elements fail their
						// checks.
						if (name.equals(_TAG_NAME_HIDCONFIGURATIONS)) {
							if (!hasConfigurations) {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_HIDCONFIGURATIONS, 
										null, "Element depth error.");
								throw new Exception();
							}
							hasConfigurations = false;
						} else if (name.equals(_TAG_NAME_FILEVERSIONNUMBER)) {
							// Do nothing.
						} else if (name.equals(_TAG_NAME_HIDDEVICECONFIG)) {
							// Store the current HidDeviceConfig node.
							if ((elementName_HIDDeviceConfig)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig)) {
								// An entry is stored only if it kept at least one accepted device
								// name and its type is not -1. A missing ButtonList or
								// JoystickList becomes an empty list, so the getters on stored
								// entries do not return null lists.
								if (currentDeviceNameSet != null
										&& currentDeviceNameSet.size() != 0) {
									
									if (currentDeviceType == -1) {
										_outErr(_T_WRN, parser.getPositionDescription(), _TAG_NAME_HIDDEVICECONFIG, 
												null, "deviceType is invalid. Ignore this entry.");
									} else {
										if (buttonList == null) {
											buttonList = new ArrayList<HidButton>();
										}
										if (joystickList == null) {
											joystickList = new ArrayList<HidJoystick>();
										}
										destination.add(new _OverridableHidEventConfigure(currentDeviceNameSet, 
												currentDeviceType, buttonList, joystickList, EnableOverride));
										Log.i(TAG, new StringBuilder().append("<").append(_TAG_NAME_HIDDEVICECONFIG).append(" ").append(_TAG_PROP_NAME_DEVICETYPE).append("=").append(currentDeviceType).append(">").append(" <")
												.append(_TAG_NAME_DEVICENAME).append("> = ").append(currentDeviceNameSet).append(", <")
												.append(_TAG_NAME_BUTTONLIST).append("> size = ").append(buttonList.size()).append(", <")
												.append(_TAG_NAME_JOYSTICKLIST).append("> size = ").append(joystickList.size()).append(", <")
												.append(_TAG_NAME_ENABLEOVERRIDE).append("> = ").append(EnableOverride).toString());
									}
								} else {
									_outErr(_T_WRN, parser.getPositionDescription(), _TAG_NAME_HIDDEVICECONFIG, 
											null, "This <" + _TAG_NAME_HIDDEVICECONFIG + "> entry does not have a valid device name. " +
													"Ignore this entry.");
								}
								// The per-entry state is cleared whether or not the entry was
								// stored, so a later ButtonList or Joystick cannot attach to this
								// finished entry.
								buttonList = null;
								elementDepth_HIDDeviceConfig = 0;
								elementName_HIDDeviceConfig = false;
								currentDeviceNameSet = null;
								currentDeviceType = 0;
								joystickList = null;
							} else {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_HIDDEVICECONFIG, 
										null, "Element depth error.");
								throw new Exception();
							}
						} else if (name.equals(_TAG_NAME_XAXIS)) {
							// The XAxis element has been read.
							elementName_XAxis = true;
						} else if (name.equals(_TAG_NAME_YAXIS)) {
							// The YAxis element has been read.
							elementName_YAxis = true;
						} else if (name.equals(_TAG_NAME_JOYSTICK)) {
							// Store the current Joystick node.
							if ((elementName_Joystick)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig + 2)) {
								// joystickList is non-null here because a Joystick start tag is
								// only accepted while its JoystickList is open. An axis that was
								// never declared is stored with id -1 and the default range.
								joystickList.add(new HidJoystick(xAxis_id,
										xAxis_max, xAxis_min, xAxis_flat,
										yAxis_id, yAxis_max, yAxis_min,
										yAxis_flat));
								Log.i(TAG, new StringBuilder().append("<")
										.append(_TAG_NAME_JOYSTICK).append(">")
										.append("  ").append("joystickId=")
										.append(joyStickID).append(", <")
										.append(_TAG_NAME_XAXIS).append(" ")
										.append(_TAG_PROP_NAME_AXISID)
										.append("=").append(xAxis_id).append(" ")
										.append(_TAG_PROP_NAME_MAX).append("=")
										.append(xAxis_max).append(" ")
										.append(_TAG_PROP_NAME_MIN).append("=")
										.append(xAxis_min).append(" ")
										.append(_TAG_PROP_NAME_FLAT).append("=")
										.append(xAxis_flat).append("> <")
										.append(_TAG_NAME_YAXIS).append(" ")
										.append(_TAG_PROP_NAME_AXISID)
										.append("=").append(yAxis_id).append(" ")
										.append(_TAG_PROP_NAME_MAX).append("=")
										.append(yAxis_max).append(" ")
										.append(_TAG_PROP_NAME_MIN).append("=")
										.append(yAxis_min).append(" ")
										.append(_TAG_PROP_NAME_FLAT).append("=")
										.append(yAxis_flat).append(">")
										.toString());
								// Clearing the flag means a stray second Joystick end tag at the
								// same depth adds nothing.
								joyStickID++;
								elementName_Joystick = false;
							}
						} else if (name.equals(_TAG_NAME_JOYSTICKLIST)) {
							// Close the current JoystickList node.
							if ((elementName_HIDDeviceConfig)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig + 1)) {
								// Closing the list stops further Joystick start tags from passing
								// their check until a new list is opened.
								elementName_JoystickList = false;
							} else {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_JOYSTICKLIST, 
										null, "Element depth error.");
								throw new Exception();
							}
						} else if (name.equals(_TAG_NAME_BUTTON)) {
							// Store the current Button node.
							if ((elementName_Button)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig + 2)) {
								// An unknown button code is stored as 0. An unknown key code
								// becomes KeyEvent.getMaxKeyCode() + 1, one past the largest code
								// KeyEvent reports, so it cannot equal any key code KeyEvent
								// defines; for example, if the maximum were 300, the stored code
								// would be 301.
								if (buttonCode == -1) {
									buttonCode = 0;
								}
								if (keyCode == -1) {
									keyCode = KeyEvent.getMaxKeyCode() + 1;
								}
								buttonList.add(new HidButton(buttonCode,
										buttonLabel[0], keyCode));
								Log.i(TAG, new StringBuilder().append("<")
										.append(_TAG_NAME_BUTTON).append(" ")
										.append(_TAG_PROP_NAME_BUTTONCODE)
										.append("=").append(buttonCode).append(" ")
										.append(_TAG_PROP_NAME_BUTTONLABEL)
										.append("=").append(buttonLabel[0])
										.append(" ")
										.append(_TAG_PROP_NAME_ANDROIDKEYCODE)
										.append("=").append(keyCode).append(">")
										.append("  buttonId=")
										.append(buttonID).toString());
								buttonID++;
								elementName_Button = false;
							}
						} else if (name.equals(_TAG_NAME_ARCADEBUTTON)) {
							// Store the current ArcadeButton node.
							if ((elementName_ArcadeButton)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig + 2)) {
								// For arcade buttons, an unknown button code and an unknown arcade
								// key are both stored as 0.
								if (buttonCode == -1) {
									buttonCode = 0;
								}
								if (arcadeKey == -1) {
									arcadeKey = 0;
								}
								buttonList.add(new ArcadeButton(
										buttonCode, buttonLabel[0], arcadeKey));
								Log.i(TAG, new StringBuilder().append("<")
										.append(_TAG_NAME_ARCADEBUTTON).append(" ")
										.append(_TAG_PROP_NAME_BUTTONCODE)
										.append("=").append(buttonCode).append(" ")
										.append(_TAG_PROP_NAME_BUTTONLABEL)
										.append("=").append(buttonLabel[0])
										.append(" ")
										.append(_TAG_PROP_NAME_ARCADEKEY)
										.append("=").append(arcadeKey).append(">")
										.append("  buttonId=")
										.append(buttonID).toString());
								buttonID++;
								elementName_ArcadeButton = false;
							}
						} else if (name.equals(_TAG_NAME_BUTTONLIST)) {
							// Close the current ButtonList node.
							if ((elementName_HIDDeviceConfig)
									&& (parser.getDepth() == elementDepth_HIDDeviceConfig + 1)) {
								// Closing the list stops further Button and ArcadeButton start
								// tags from passing their check in this entry.
								elementName_ButtonList = false;
							} else {
								_outErr(_T_ERR, parser.getPositionDescription(), _TAG_NAME_BUTTONLIST, 
										null, "Element depth error.");
								throw new Exception();
							}
						}
					} else if (name.equals(skippedElementName)
							&& (parser.getDepth() == skippedElementDepth)) {
						// End of the skipped element.
						skippedElementName = null;
						// Clearing the skip state here lets the next start tag be parsed normally
						// again.
						skippedElementDepth = 0;
						isElementSkipped = false;
					}
					break;
				case XmlPullParser.TEXT:
					// Only text inside an open Button or ArcadeButton counts, and each TEXT event
					// overwrites the label, including whitespace-only text the parser reports
					// between tags.
					if ((!isElementSkipped) && (elementName_Button || elementName_ArcadeButton)) {
						buttonLabel[0] = parser.getText();
					}
					break;
				default:
					break;
				}
				// next() reports plain text as TEXT events rather than merging it into the tags,
				// which is why the label is handled as its own case above.
				eventType = parser.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
			_outErr(_T_ERR, null, null, null, "InputStream read error.");
			// The original read error is rethrown unchanged after logging, so callers can still
			// see its type.
			throw e;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			_outErr(_T_ERR, parser.getPositionDescription(), null, null,"XML Parser Error.");
			// Parser syntax errors are logged with their position and then converted into an
			// IOException.
			throw new IOException();
		} catch (Exception e) {
			// The bare Exception thrown after each _outErr call ends up here and becomes an
			// IOException with no message; the details are only in the log written before it.
			throw new IOException();
		}
		// Returns -1 when the root had no FileVersionNumber element.
		return loadFileVersion;
	}

	/**
	 * Loads the shared QSApp file into qsappConfigures_ once; a set that is already loaded returns
	 * true without reading the file again. A null stream or any parse failure resets the pool to
	 * null and its version to 0, so the next call starts over.
	 */
	private static boolean _loadConfigurationFromQSApp() {
		Log.i(TAG, "Load configuration from QSApp.");
		// Return value.
		boolean isSuccess = true;
		// The version number of the configuration file which load.
		if (qsappConfigures_ != null) {
			return true;
		}
		// The set is created before parsing so that the parser adds entries straight into it; on
		// failure it is dropped as a whole.
		qsappConfigures_ = Collections
				.synchronizedSet(new HashSet<HidEventConfigure>());
		int versionNumber = 0;
		InputStream inputStream = null;
		try {
			inputStream = AndroidLibUtil.getSharedInputFile(_DEFAULT_SETTINGS_FILENAME);
			if (inputStream != null) {
				versionNumber = _loadConfigurationFromInputStream(
						qsappConfigures_, inputStream);
			} else {
				// A null stream counts as failure, but no exception is raised; the method only
				// logs and returns false.
				_outErr(_T_ERR, null, null, null,
						"loadConfigurationFromQSApp() Get InputStream failed.");
				isSuccess = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			_outErr(_T_ERR, null, null, null,
					"Configuration file of QSApp load error.");
			isSuccess = false;
		} finally {
			if (inputStream != null) {
				try {
					// The stream is closed here on both the success and failure paths.
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// On success the version can be -1 if the file had no FileVersionNumber, which makes this
		// pool lose any version comparison against a default file with a positive version.
		if (!isSuccess) {
			qsappConfigures_ = null;
			qsappConfiguresFileVersionNumber_ = 0;
		} else {
			qsappConfiguresFileVersionNumber_ = versionNumber;
		}
		return isSuccess;
	}

	/**
	 * Loads the assets settings file into defaultConfigures_ once, with the same retry-on-failure
	 * rules as the QSApp loader. It needs AndroidLibUtil.getApplication() to return a non-null
	 * Application first; otherwise it returns false at once and leaves the version number
	 * unchanged.
	 */
	private static boolean _loadDefaultConfigurationFromSettingFile() {
		Log.i(TAG, "Load default configuration from setting file.");
		// Return value.
		boolean isSuccess = true;
		// The version number of the configuration file which load.
		int versionNumber = 0;
		if (defaultConfigures_ != null) {
			return true;
		}
		defaultConfigures_ = Collections
				.synchronizedSet(new HashSet<HidEventConfigure>());
		InputStream inputStream = null;
		try {
			Application appContext = AndroidLibUtil.getApplication();
			if (appContext != null) {
				// AssetManager.open throws an IOException, such as FileNotFoundException, when the
				// asset is missing, and that lands in the IOException branch below.
				inputStream = appContext.getResources().getAssets().open(
						_DEFAULT_SETTINGS_FILENAME);
				versionNumber = _loadConfigurationFromInputStream(
						defaultConfigures_, inputStream);
			} else {
				Log.e(TAG, "appcontext is null");
				defaultConfigures_ = null;
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			_outErr(_T_ERR, null, null, null,
					"Default configuration file load error.");
			isSuccess = false;
		} catch (IllegalArgumentException e) {
			// This branch catches the IllegalArgumentException that the parser throws on a null
			// argument and treats it as an open error.
			e.printStackTrace();
			_outErr(_T_ERR, null, null, null,
					"Default configuration file open error.");
			isSuccess = false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!isSuccess) {
			defaultConfigures_ = null;
			defaultConfiguresFileVersionNumber_ = 0;
		} else {
			defaultConfiguresFileVersionNumber_ = versionNumber;
		}
		return isSuccess;
	}

	/**
	 * Formats one log line from a severity, an optional parser position and a description. With
	 * errPos null and _T_ERR, the output is "Error. : InputStream read error."; with a position,
	 * it becomes "Error. [ position ] : description".
	 */
	private static void _outErr(int type, String errPos, String xmlTagName,
			String xmlTagProperty, String description) {
		String errPosMsg = "";
		if (errPos != null) {
			errPosMsg = "[ " + errPos + " ] ";
		}
		switch (type) {
		case _T_ERR:
			Log.e(TAG, new StringBuilder().append("Error. ").append(errPosMsg)
					.append(": ").append(description).toString());
			break;
		case _T_WRN:
			Log.w(TAG, new StringBuilder().append("Warning. ").append(errPosMsg)
					.append(": ").append(description).toString());
			break;
		case _T_INF:
			Log.i(TAG, new StringBuilder().append("Info. ").append(errPosMsg)
					.append(": ").append(description).toString());
			break;
		default:
			break;
		}
	}

	/**
	 * <p>
	 * Adds a configuration to this manager. The button objects should match the device type you set: ArcadeButton
	 * only for the arcade device type, HidButton only for the gamepad and keyboard device types.
	 * </p>
	 * 
	 * @param configure
	 *            the configure need to be added to manager
	 * @throws IllegalArgumentException
	 *             If the configure is null, the device type or the ButtonList is invalid, or the configure already
	 *             exists in the manager.
	 */
	public static void addConfigure(HidEventConfigure configure) {
		// The device type decides which button classes are allowed. Gamepad and keyboard
		// configures may not contain ArcadeButton instances, and arcade configures must contain
		// only ArcadeButton instances; an empty button list passes either check, and any other
		// type is rejected before anything is stored.
		if (configure == null) {
			throw new IllegalArgumentException("configure is null.");
		}
		List<HidButton> button = configure.getButtonList();
		int deviceType = configure.getDeviceType();
		switch (deviceType) {
		case HidEventConfigure.DEVICE_TYPE_GAMEPAD:
		case HidEventConfigure.DEVICE_TYPE_KEYBOARD: 
			// Reading by index needs a List that supports get efficiently, which the ArrayLists
			// built by the parser do.
			for (short i = 0; i < button.size(); i++) {
				if (button.get(i) instanceof ArcadeButton) {
					throw new IllegalArgumentException("ArcadeButton class can not " +
							"be used when deviceType is DEVICE_TYPE_GAMEPAD or DEVICE_TYPE_KEYBOARD.");
				}
			}
			break;
		case HidEventConfigure.DEVICE_TYPE_ARCADE:
			for (short i = 0; i < button.size(); i++) {
				if (!(button.get(i) instanceof ArcadeButton)) {
					throw new IllegalArgumentException("HidButton class can not be " +
							"used when deviceType is DEVICE_TYPE_ARCADE.");
				}
			}
			break;
		default: 
			throw new IllegalArgumentException("Device type is invalid.");
		}
		// Set.add returning false means an equal configure is already in the pool; the new one is
		// not stored and an exception is thrown instead.
		if (!configures_.add(configure)) {
			throw new IllegalArgumentException(new StringBuilder().append(configure.toString())
					.append(" already exists in manager").toString());
		}
	}

	/**
	 * <p>
	 * Find the configure with given device name and device type. If a custom configure can be found, return
	 * the configure else return a default configure (if avilable).
	 * </p>
	 * 
	 * @param name
	 *            The given device name.
	 * @param deviceType
	 *            The given device type.
	 * @return The configure with given device name. Returns null if configure not found.
	 * @throws IllegalArgumentException
	 *             If the name is null or the device type is invalid.
	 */
	public static HidEventConfigure findForInputDeviceName(String name, int deviceType) {
		// Tries three pools in order: the runtime set, then the QSApp pool, then the default pool.
		// A runtime match is returned at once, so it always wins over both files. Otherwise the
		// QSApp and default matches are both looked up and one is picked by the rule below; names
		// are compared exactly with String.equals.
		Log.i(TAG, "findForInputDeviceName(" + name + "," + deviceType + ")");
		HidEventConfigure result = null;
		if (name == null) {
			throw new IllegalArgumentException("name is null.");
		}
		if (deviceType != HidEventConfigure.DEVICE_TYPE_GAMEPAD
				&& deviceType != HidEventConfigure.DEVICE_TYPE_KEYBOARD
				&& deviceType != HidEventConfigure.DEVICE_TYPE_ARCADE) {
			throw new IllegalArgumentException(
					"deviceType is a invalid value.");
		}

		// Iterating a synchronized set is only consistent while holding its lock, so the whole
		// scan runs inside this block. If two runtime configures share a name and type, which one
		// is returned depends on the set's hash order.
		synchronized (configures_) {
			Iterator<HidEventConfigure> iter = configures_.iterator();
			while (iter.hasNext()) {
				HidEventConfigure configure = iter.next();
				if (configure.getDeviceType() == deviceType) {
					Log.i(TAG, "configure devicename set = "+ configure.getInputDeviceNameSet());
					Iterator<String> iter2 = configure.getInputDeviceNameSet().iterator();
					// Return the configure which device name matches the given name.
					while (iter2.hasNext()) {
						String devName = iter2.next();
						Log.i(TAG, "configure devicename = " + devName);
						if (name.equals(devName)) {
							Log.i(TAG, "return user configure devicename = "+ devName);
							return configure;
						}
					}
				}
			}
		}
		HidEventConfigure qsappConfig = null;
		// The pool stays null until the QSApp file has loaded successfully, and a null pool is
		// simply skipped.
		if (qsappConfigures_ != null) {
			synchronized (qsappConfigures_) {
				Iterator<HidEventConfigure> iter = qsappConfigures_.iterator();
				while (iter.hasNext()) {
					HidEventConfigure configure = iter.next();
					if (configure.getDeviceType() == deviceType) {
						Log.i(TAG, "qsappConfigure devicename set = "+ configure.getInputDeviceNameSet());
						Iterator<String> iter2 = configure.getInputDeviceNameSet().iterator();
						// Return the configure which device name
						// matches the given name.
						while (iter2.hasNext()) {
							String devName = iter2.next();
							Log.i(TAG, "qsappConfigure devicename = " + devName);
							if (name.equals(devName)) {
								Log.i(TAG, "match qsappConfigure devicename = " + devName);
								// Only the first matching entry is kept, and both loops are left
								// at once.
								qsappConfig = configure;
								break;
							}
						}
						if (qsappConfig != null) {
							break;
						}
					}
				}
			}
		}
		HidEventConfigure defaultConfig = null;
		// Same scan over the assets-file pool; only the first match is kept.
		if (defaultConfigures_ != null) {
			synchronized (defaultConfigures_) {
				Iterator<HidEventConfigure> iter = defaultConfigures_.iterator();
				while (iter.hasNext()) {
					HidEventConfigure configure = iter.next();
					if (configure.getDeviceType() == deviceType) {
						Log.i(TAG, "defaultConfigure devicename set = "+ configure.getInputDeviceNameSet());
						Iterator<String> iter2 = configure.getInputDeviceNameSet().iterator();
						// Return the configure which device name matches the given name.
						while (iter2.hasNext()) {
							String devName = iter2.next();
							Log.i(TAG, "defaultConfigure devicename = " + devName);
							if (name.equals(devName)) {
								Log.i(TAG, "match defaultConfigure devicename = " + devName);
								defaultConfig = configure;
								break;
							}
						}
						if (defaultConfig != null) {
							break;
						}
					}
				}
			}
		}
		// With both matches present, QSApp wins only if its file version is strictly greater and
		// the default entry allows override. For example, default version 3 with EnableOverride
		// true and QSApp version 5 returns QSApp; QSApp version 3, or EnableOverride false,
		// returns the default. The instanceof check holds for every entry in the default pool,
		// since only the parser fills it.
		if ((qsappConfig != null) && (defaultConfig != null)) {
			if ((qsappConfiguresFileVersionNumber_ > defaultConfiguresFileVersionNumber_)
				&& (defaultConfig instanceof _OverridableHidEventConfigure)) {
				if (((_OverridableHidEventConfigure)defaultConfig).isEnableOverride()) {
					Log.i(TAG, "return QSApp configure because QSApp's version is new and override is enabled");
					result = qsappConfig;
				} else {
					Log.i(TAG, "return default configure because QSApp's version is old or override is disabled.");
					result = defaultConfig;
				}
			} else {
				Log.i(TAG, "return default configure because QSApp's version is old or override is disabled.");
				result = defaultConfig;
			}
		} else {
			// With only one match, that match is returned whatever its version; with neither, the
			// method returns null.
			if (qsappConfig != null) {
				Log.i(TAG, "return QSApp configure.");
				result = qsappConfig;
			} else {
				if (defaultConfig != null) {
					Log.i(TAG, "return default configure.");
					result = defaultConfig;
				} else {
					Log.i(TAG, "DeviceName (" + name + "," + deviceType + ") not found. return null.");
				}
			}
		}
		return result;
	}

	/**
	 * <p>This method finds a saved configure which is related to the input device of given name, using the gamepad
	 * device type.</p>
	 * 
	 * @param name
	 *            The name of the input device.
	 * @return The configure related to the given device name. Returns null if configure not found.
	 * @throws IllegalArgumentException
	 *             If name is null.
	 * @see #findForInputDeviceName(String, int)
	 */
	public static HidEventConfigure findForInputDeviceName(String name) throws IllegalArgumentException {
		// Uses the gamepad type, so keyboard and arcade configures are never found through this
		// overload.
		return findForInputDeviceName(name, HidEventConfigure.DEVICE_TYPE_GAMEPAD);
	}

	/**
	 * <p>
	 * Gets the set of configures managed by this manager.
	 * </p>
	 * 
	 * @return The set of configures managed by this manager.
	 */
	public static Set<HidEventConfigure> getConfigures() {
		// Hands out the same live read-only view on every call rather than a snapshot.
		return configuresProxy_;
	}

	/**
	 * <p>
	 * Loads configurations from an InputStream. Configurations loaded will be add to the manager.
	 * </p>
	 * <p>
	 * The InputStream should contains XML data which meets the format of HID configuration file and can be recognized
	 * by the internal parser. An exception will be thrown if the program failed to parse the InputStream.
	 * </p>
	 * <p>
	 * The manager will parse the InputStream and add all the right data to the manager's configure list. The new
	 * configs will not replace the old configs and will be added while the old one will stay active on the list.
	 * </p>
	 * 
	 * @param inputStream
	 *            An InputStream which contains XML data and meets the format of HID configuration file.
	 * @throws IllegalArgumentException
	 *             If the inputStream is null.
	 * @throws IOException
	 *             If load error.
	 * @see #addConfigure(HidEventConfigure)
	 */
	public static void loadConfigurationFromInputStream(InputStream inputStream) throws IllegalArgumentException,
			IOException {
		try {
			// Parses straight into the runtime pool and discards the file version. Entries are not
			// checked against addConfigure's button-class rules, and entries completed before a
			// parse error stay in the pool.
			_loadConfigurationFromInputStream(configures_, inputStream);
		} catch (IOException e) {
			throw e;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * <p>
	 * Loads the default configurations from the settings file and from QSApp. Configurations which are already
	 * loaded are kept.
	 * </p>
	 * 
	 * @return true if success.
	 * @see #loadConfigurationFromInputStream(InputStream)
	 * @see #addConfigure(HidEventConfigure)
	 */
	public static boolean loadDefaultConfiguration() {
		// Both loaders run even if the first one fails, and the result is true only if both
		// succeed. A pool that has already loaded is kept, while a failed one is retried on the
		// next call.
		boolean result = _loadDefaultConfigurationFromSettingFile();
		boolean result2 = _loadConfigurationFromQSApp();
		return result && result2;
	}

	/**
	 * <p>
	 * Deletes the configure which equals to the given one.
	 * </p>
	 * 
	 * @param configure
	 *            the configure need to be deleted
	 * @throws IllegalArgumentException
	 *             if the configure is null.
	 */
	public static void removeConfigure(HidEventConfigure configure) {
		if (configure == null) {
			throw new IllegalArgumentException("configure is null.");
		}
		// Only the runtime pool is touched; removing a configure that is not present does nothing,
		// and entries from the two files cannot be removed this way.
		configures_.remove(configure);
	}
}
