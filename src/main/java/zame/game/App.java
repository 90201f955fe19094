/*
 * Registers the application with AndroidLibUtil at startup, so preference and shared-file lookups
 * have a context.
 */
package zame.game;

import android.app.Application;

import com.ixrilia.internal.AndroidLibUtil;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidLibUtil.setApplication(this);
    }

    public static void onActivityPaused() {
    }
}
