/*
 * Holds the game's static state. init stores the context that Settings and GameState read, so it
 * must run before either of them. pause sets the paused flag and, when keepGame is true, saves the
 * game through GameState.performAction(3), which writes "autosave". refresh redraws the root view
 * of GameActivity.instance.
 */
package zame.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.View;

import zame.GloomyDungeons.freedemo.game.R;
import zame.game.core.GameState;

public class GameEngine {
    public static int gameMode;
    public static boolean paused;
    // Application context, for Settings and for GameState's files.
    public static Context appContext;

    public static void init(Context context, AssetManager assets, boolean flag) {
        appContext = context;
    }

    public static void pause(boolean keepGame) {
        paused = true;

        if (keepGame) {
            GameState.performAction(3);
        }
    }

    public static void resume() {
        paused = false;
    }

    public static void refresh() {
        // GameActivity.instance must already be set; findViewById gives null when the layout lacks
        // this id.
        View view = GameActivity.instance.findViewById(R.id.RootZameView);

        if (view != null) {
            view.invalidate();
        }
    }

    public static void setMode(int mode) {
        gameMode = mode;
    }
}
