package zame.game.views;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import zame.game.core.GameState;

/**
 * Stand-in for the game's renderer, which is not part of this program: a plain view that is
 * paused and resumed with the activity.
 */
public class GameView extends View implements ZameView {
    public boolean resumed;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPause() {
        resumed = false;
    }

    @Override
    public void onResume() {
        resumed = true;
    }

    public static class GameViewController {
        public boolean needUpdate;
        public GameState state;

        public GameViewController(Resources resources, AssetManager assets) {
            state = new GameState();
            state.reload();
        }
    }
}
