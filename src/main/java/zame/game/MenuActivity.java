package zame.game;

/**
 * The main menu is not part of this program; only its flag is.
 */
public class MenuActivity {
    public static boolean gameChanged;
}
