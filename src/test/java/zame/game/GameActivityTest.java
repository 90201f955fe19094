package zame.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zame.GloomyDungeons.freedemo.game.R;
import zame.game.views.GameView;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void opensGameScreenWithGameViewResumed() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        GameView view = activity.findViewById(R.id.RootZameView);
        assertTrue(view.resumed);
    }
}
