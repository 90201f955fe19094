/*
 * Pause and resume hooks; GameView records them in its resumed flag.
 */
package zame.game.views;

public interface ZameView {
    void onPause();

    void onResume();
}
