/*
 * Hosts the game screen: it starts the game engine and view controller, shows one content layout
 * at a time, and handles the options menu, the code dialog and accelerometer input. The static
 * instance and its handler let other code post work onto this activity's thread, for example to
 * switch layouts or reload the game state. GameEngine.pause runs once per focus loss or pause,
 * guarded by stateSaved, and takes keepGame, which back and the menu item set to false and every
 * pause attempt resets to true. Settings are read in onStart, and the sensor is registered in
 * onResume and unregistered in onPause only when the accelerometer is enabled.
 */
package zame.game;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import zame.GloomyDungeons.freedemo.game.R;
import zame.game.core.Controls;
import zame.game.core.GameState;
import zame.game.views.GameView;
import zame.game.views.ZameView;

public class GameActivity extends OptionsMenuActivity implements SensorEventListener {
    @SuppressLint("StaticFieldLeak")
    public static GameActivity instance = null;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper,
     * the main thread.
     */
    private final Handler handler = new Handler();
    public GameView.GameViewController gameViewController;
    private int layoutId;
    private View zameView;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * A Surface.ROTATION_* value read in onStart; it selects how onSensorChanged swaps and negates
     * the accelerometer axes.
     */
    private int displayOrientation;
    private OptionsMenuHelper optionsMenuHelper;
    /**
     * True from onPause to onResume; a focus gain while this is set does not resume the engine.
     */
    private boolean paused;
    /**
     * True once GameEngine.pause has run since the last resuming focus gain, so focus loss and
     * onPause do not both pause.
     */
    private boolean stateSaved;
    /**
     * Argument for the next GameEngine.pause call; reset to true after each pause attempt.
     */
    public boolean keepGame = true;

    /**
     * Does nothing if no activity was created; otherwise it posts the menu opening, and the
     * runnable reads instance again when it runs.
     */
    public static void showOptionsMenuAnchored() {
        final GameActivity activity = instance;
        if (activity != null) {
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    GameActivity current = GameActivity.instance;
                    current.appOpenOptionsMenu(current.findViewById(R.id.MenuAnchorView));
                }
            });
        }
    }

    /**
     * On the handler's thread, action 1 flags the controller for update, 2 clears the save name,
     * reloads state and flags update, and 3 sets the save name to autosave and reloads; any other
     * value only switches the view, so postSimpleAction(id), which sends 0, just calls
     * setZameView(id).
     */
    public static void postAction(final int id, final int action)
    {
        if (instance==null) return;
        instance.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                switch (action)
                {
                case 1: GameActivity.instance.gameViewController.needUpdate = true;					 break;
                // In actions 2 and 3 the save name is assigned before reload() runs, and
                // MenuActivity.gameChanged is raised.
                case 2: MenuActivity.gameChanged = true; GameState.saveName = ""; GameActivity.instance.gameViewController.state.reload(); GameActivity.instance.gameViewController.needUpdate = true;  break;
                case 3: MenuActivity.gameChanged = true; GameState.saveName = "autosave"; GameActivity.instance.gameViewController.state.reload();  					  			  break;
                }

                GameActivity.instance.setZameView(id);
                // Runs only for action 1, after the view switch.
                if (action==1) GameState.performAction(3);
            }
        });
    }

    public static void postSimpleAction(final int id) {
        postAction( id, 0 );
    }

    /**
     * Asking for the layout already shown does nothing; otherwise the old root view is paused, the
     * content is replaced and the new view with id RootZameView is resumed.
     */
    public void setZameView(int layoutId) {
        if (this.layoutId == layoutId) return;

        // Must come before setContentView, while the old view is still the one held in zameView.
        if (zameView instanceof ZameView) {
            ((ZameView)zameView).onPause();
        }

        this.layoutId = layoutId;
        setContentView(this.layoutId);

        zameView = findViewById(R.id.RootZameView);

        if (zameView instanceof ZameView) {
            ((ZameView)zameView).onResume();
        } else {
            // The layout is still shown, but its root gets no pause or resume calls.
            Log.w("GloomyDungeons", "GameActivity.setZameView: non-IZameView view");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }

    @Override
    public void onBackPressed() {
        // Leaving by back makes the next GameEngine.pause call, from focus loss or onPause,
        // receive false.
        keepGame = false;
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        optionsMenuHelper = new OptionsMenuHelper();
        GameEngine.init(getApplicationContext(), getAssets(), true);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        gameViewController = new GameView.GameViewController(getResources(), getAssets());
        zameView = null;
        // No layout resource has id -1, so the setZameView call below always installs
        // R.layout.game.
        layoutId = -1;
        setZameView(R.layout.game);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 1, the code dialog opened by menu_code, is built; other ids get null.
        if (id == 1) {
            final View view = LayoutInflater.from(this).inflate(R.layout.code_dialog, null);

            return new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dlg_enter_code)
                    .setView(view)
                    .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            EditText editText = view.findViewById(R.id.CodeText);
                            gameViewController.state.applyCode(editText.getText().toString());
                            // Cleared after applying because showDialog reuses the built dialog,
                            // so it opens empty next time.
                            editText.setText("");
                        }
                    })
                    .setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
        } else {
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // A nonzero resource from the helper wins over R.menu.game; when called from
        // appOpenOptionsMenu, the inflater is the popup's.
        inflater.inflate(optionsMenuHelper.getMenuResource() == 0 ? R.menu.game : optionsMenuHelper.getMenuResource(), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_code:
            showDialog(1);
            return true;

        case R.id.menu_options:
            startActivity(new Intent(this, GamePreferencesActivity.class));
            return true;

        case R.id.menu_menu:
            // As with back, keepGame is cleared before finish leads to the pause.
            keepGame = false;
            finish();
            return true;
        default:
            // Items not handled here go to the helper, which decides the return value.
            return optionsMenuHelper.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        optionsMenuHelper.onPause();

        // Skipped when a focus loss has already paused the engine since the last resuming focus
        // gain.
        if (!stateSaved) {
            GameEngine.pause(keepGame);
            stateSaved = true;
        }

        // Reset even when the pause was skipped, so later pauses keep the game unless told
        // otherwise.
        keepGame = true;

        if (zameView instanceof ZameView) {
            ((ZameView)zameView).onPause();
        }

        // sensorManager is null when onStart found the accelerometer disabled, hence the second
        // check.
        if (Settings.accelerometerEnabled) {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        }

        App.onActivityPaused();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionsMenuHelper.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        if (Settings.accelerometerEnabled) {
            if (sensorManager != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        if (zameView instanceof ZameView) {
            ((ZameView)zameView).onResume();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Device axes are turned into screen axes by displayOrientation and divided by standard
        // gravity; at ROTATION_90, values[0]=9.8 and values[1]=0 give x=0 and y about -1.
        if (Settings.accelerometerEnabled && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x,y;

            switch (displayOrientation) {
            case Surface.ROTATION_90:
                x = event.values[1];
                y = -event.values[0];
                break;

            case Surface.ROTATION_180:
                x = -event.values[0];
                y = -event.values[1];
                break;

            case Surface.ROTATION_270:
                x = -event.values[1];
                y = event.values[0];
                break;

            // Any unlisted rotation value is handled as ROTATION_0.
            default:
            case Surface.ROTATION_0:
                x = event.values[0];
                y = event.values[1];
                break;
            }

            Controls.accelerometerX = x / SensorManager.GRAVITY_EARTH;
            Controls.accelerometerY = y / SensorManager.GRAVITY_EARTH;

            // Inversion is applied after scaling, so only the sign changes.
            if (Settings.invertAccelerometer) {
                Controls.accelerometerX = -Controls.accelerometerX;
                Controls.accelerometerY = -Controls.accelerometerY;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Settings are refreshed before accelerometerEnabled is read here and in onResume, which
        // runs after onStart.
        Settings.update();
        optionsMenuHelper.onStart(this);
        if (Settings.accelerometerEnabled) {
            sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            WindowManager windowManager = getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            displayOrientation = display.getOrientation();
        } else {
            sensorManager = null;
            accelerometer = null;
        }

        GameEngine.setMode(GameEngine.gameMode);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only a focus gain while not paused resumes the engine, and it re-arms the next pause by
        // clearing stateSaved.
        if (hasFocus) {
            if (!paused) {
                GameEngine.resume();
                GameEngine.refresh();
                stateSaved = false;
            }
        } else {
            // The first of focus loss and onPause pauses the engine; the other then skips it while
            // stateSaved stays true.
            if (!stateSaved) {
                GameEngine.pause(keepGame);
                stateSaved = true;
            }

            keepGame = true;
        }
    }
}
