package zame.game.core;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import zame.game.GameActivity;
import zame.game.GameEngine;

/**
 * The game's saved state, kept in the app's files under saveName. The applied codes are all
 * that it holds.
 */
public class GameState {
    public static String saveName = "autosave";
    public final ArrayList<String> codes = new ArrayList<String>();

    /**
     * An empty saveName, or nothing saved under it, gives a new state.
     */
    public void reload() {
        codes.clear();

        if (saveName.length() == 0) {
            return;
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(GameEngine.appContext.openFileInput(saveName), "UTF-8"));

            try {
                String line;

                while ((line = reader.readLine()) != null) {
                    codes.add(line);
                }
            } finally {
                reader.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved yet
        } catch (IOException e) {
            Log.e("GloomyDungeons", "GameState.reload", e);
        }
    }

    public void applyCode(String code) {
        if (code.length() > 0) {
            codes.add(code);
        }
    }

    /**
     * Action 3 saves the current state under "autosave".
     */
    public static void performAction(int action) {
        if (action == 3) {
            GameActivity.instance.gameViewController.state.save("autosave");
        }
    }

    private void save(String name) {
        try {
            Writer writer = new OutputStreamWriter(GameEngine.appContext.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8");

            try {
                for (String code : codes) {
                    writer.write(code + "\n");
                }
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.e("GloomyDungeons", "GameState.save", e);
        }
    }
}
