/*
 * Drives GameActivity under Robolectric and checks its view setup, the game menu as options menu
 * and as popup, the code dialog, the preference screen, saving and reloading across pause and
 * focus changes, posted actions and accelerometer input. The static fields that the tests change
 * or read are reset first, so results do not depend on test order. Codes added to the game state
 * act as markers: a later launch reads back what the earlier instance saved, which shows whether a
 * save happened and when.
 */
package zame.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.Surface;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.ixrilia.internal.AndroidLibUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;

import zame.GloomyDungeons.freedemo.game.R;
import zame.game.core.Controls;
import zame.game.core.GameState;
import zame.game.views.GameView;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Resets the static save name, the current instance, the game-changed flag, the accelerometer
     * values and settings that tests set or assert.
     */
    @Before
    public void reset() {
        GameState.saveName = "autosave";
        GameActivity.instance = null;
        MenuActivity.gameChanged = false;
        Controls.accelerometerX = Controls.accelerometerY = 0;
        Settings.accelerometerEnabled = Settings.invertAccelerometer = false;
    }

    private static ActivityController<GameActivity> launch() {
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /**
     * Tests add to this list directly as a marker and read it back after saves, posted actions and
     * relaunches.
     */
    private static List<String> codes(GameActivity activity) {
        return activity.gameViewController.state.codes;
    }

    /**
     * Runs tasks queued on the main looper, such as the posted actions and the popup shown from
     * the anchor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both menu forms must hold exactly the code, options and menu items in that order, and the
     * last one is titled Menu.
     */
    private static void assertGameMenu(Menu menu) {
        assertEquals(3, menu.size());
        assertEquals(R.id.menu_code, menu.getItem(0).getItemId());
        assertEquals(R.id.menu_options, menu.getItem(1).getItemId());
        assertEquals(R.id.menu_menu, menu.getItem(2).getItemId());
        assertEquals("Menu", menu.getItem(2).getTitle().toString());
    }

    @Test
    public void opensGameScreenWithGameViewResumed() {
        GameActivity activity = launch().get();

        GameView view = activity.findViewById(R.id.RootZameView);
        assertTrue(view.resumed);
        assertNotNull(activity.findViewById(R.id.MenuAnchorView));
    }

    @Test
    public void optionsMenuAndAnchoredPopupShowGameMenu() {
        GameActivity activity = launch().get();

        assertGameMenu(shadowOf(activity).getOptionsMenu());
        // The popup appears only after the looper runs, so idle comes before the popup is read.
        GameActivity.showOptionsMenuAnchored();
        idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertGameMenu(popup.getMenu());
        assertTrue(shadowOf(popup).isShowing());
        // Choosing the third item from the popup finishes the activity.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enterCodeAppliesTextAndClearsField() {
        GameActivity activity = launch().get();

        shadowOf(activity).clickMenuItem(R.id.menu_code);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = dialog.findViewById(R.id.CodeText);
        text.setText("IDDQD");
        // Confirming applies the entered text as a code and clears the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList("IDDQD"), codes(activity));
        assertEquals("", text.getText().toString());

        // Reopening the dialog with the now empty field and confirming adds no code, so the list
        // still holds one entry.
        activity.showDialog(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, codes(activity).size());
    }

    @Test
    public void optionsOpenPreferencesThatSettingsAndConnectorRead() {
        GameActivity activity = launch().get();

        shadowOf(activity).clickMenuItem(R.id.menu_options);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GamePreferencesActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is handed to a real build of the preference activity, so its screen
        // can be changed as a user would change it.
        PreferenceScreen screen = Robolectric.buildActivity(GamePreferencesActivity.class, intent)
                .setup().get().getPreferenceScreen();
        assertEquals(3, screen.getPreferenceCount());
        ((CheckBoxPreference) screen.findPreference("accelerometer")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("invert-accelerometer")).setChecked(true);
        ((ListPreference) screen.findPreference("connect-mode")).setValue("3");

        // update reads the changed preferences back; connect-mode is set as a list value "3" and
        // read as the int 3 through AndroidLibUtil.
        Settings.update();
        // The helper must use the activity's application, so it reads the same preferences the
        // screen wrote.
        assertSame(activity.getApplication(), AndroidLibUtil.getApplication());
        assertTrue(Settings.accelerometerEnabled);
        assertTrue(Settings.invertAccelerometer);
        assertEquals(3, AndroidLibUtil.getIntSharedPreference("connect-mode"));
    }

    @Test
    public void menuFinishesWithoutKeepingGame() {
        ActivityController<GameActivity> controller = launch();
        GameActivity activity = controller.get();
        // The marker shows whether the game is carried over to the next launch.
        codes(activity).add("A");

        shadowOf(activity).clickMenuItem(R.id.menu_menu);
        assertTrue(activity.isFinishing());
        controller.pause();
        assertTrue(activity.keepGame);
        // The new launch must start with no codes, so the marked game was not carried over.
        assertTrue(codes(launch().get()).isEmpty());
    }

    @Test
    public void focusLossAndPauseSaveOnceAndRelaunchReloads() {
        ActivityController<GameActivity> controller = launch();
        GameActivity activity = controller.get();
        codes(activity).add("A");

        // Losing focus saves the game with A. B, added afterwards, is not saved by the later
        // pause, so the relaunch reads only A.
        controller.windowFocusChanged(false);
        codes(activity).add("B");
        controller.pause();
        assertTrue(GameEngine.paused);
        assertEquals(Collections.singletonList("A"), codes(launch().get()));
    }

    @Test
    public void focusRegainedWhileRunningResumesAndAllowsNextSave() {
        ActivityController<GameActivity> controller = launch();
        GameActivity activity = controller.get();
        codes(activity).add("A");

        controller.windowFocusChanged(false);
        codes(activity).add("B");
        // Regaining focus while running unpauses the engine, so the next pause saves again, this
        // time with both codes.
        controller.windowFocusChanged(true);
        assertFalse(GameEngine.paused);
        // Focus returning after the pause must leave the engine paused.
        controller.pause().windowFocusChanged(true);
        assertTrue(GameEngine.paused);
        assertEquals(Arrays.asList("A", "B"), codes(launch().get()));
    }

    @Test
    public void postActionFollowsComment() {
        GameActivity activity = launch().get();
        GameView gameView = activity.findViewById(R.id.RootZameView);
        codes(activity).add("A");

        // With action 0 the code dialog layout becomes the content; the old game view is no longer
        // resumed and no update is pending.
        GameActivity.postAction(R.layout.code_dialog, 0);
        idle();
        assertNotNull(activity.findViewById(R.id.CodeText));
        assertFalse(gameView.resumed);
        assertFalse(activity.gameViewController.needUpdate);

        // Action 1 with the game layout brings back a resumed game view and sets needUpdate.
        GameActivity.postAction(R.layout.game, 1);
        idle();
        assertTrue(((GameView) activity.findViewById(R.id.RootZameView)).resumed);
        assertTrue(activity.gameViewController.needUpdate);

        // Action 2 empties the codes and marks the game as changed for the menu activity.
        GameActivity.postAction(R.layout.game, 2);
        idle();
        assertTrue(codes(activity).isEmpty());
        assertTrue(MenuActivity.gameChanged);

        // needUpdate is cleared first, so the test can show that action 3 leaves it false while it
        // restores the codes to A.
        activity.gameViewController.needUpdate = false;
        GameActivity.postAction(R.layout.game, 3);
        idle();
        assertEquals(Collections.singletonList("A"), codes(activity));
        assertFalse(activity.gameViewController.needUpdate);
    }

    @Test
    public void accelerometerFollowsRotationAndInversion() {
        Context context = RuntimeEnvironment.getApplication();
        // Accelerometer input is turned on in the default preferences before launch, so the
        // launched activity takes events from the shadow sensor.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("accelerometer", true).commit();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(sensor);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        float g = SensorManager.GRAVITY_EARTH;

        ActivityController<GameActivity> controller = launch();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {g / 2, g / 4, 0}).build());
        // At rotation 90 a reading of g/2 on x and g/4 on y gives x = 0.25 and y = -0.5: the axes
        // swap, the old x is negated, and each is divided by g.
        assertEquals(0.25f, Controls.accelerometerX, 1e-4f);
        assertEquals(-0.5f, Controls.accelerometerY, 1e-4f);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("invert-accelerometer", true).commit();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        // Cycling through stop, start and resume lets the activity pick up the inversion setting
        // and the new rotation.
        controller.pause().stop().start().resume();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {g / 2, g / 4, 0}).build());
        // With inversion on and rotation 180, the same reading gives x = 0.5 and y = 0.25, each
        // axis divided by g with no swap or sign change.
        assertEquals(0.5f, Controls.accelerometerX, 1e-4f);
        assertEquals(0.25f, Controls.accelerometerY, 1e-4f);
    }
}
