package zame.game.core;

/**
 * Control values that the input code sets for the game to read.
 */
public class Controls {
    public static float accelerometerX;
    public static float accelerometerY;
}
