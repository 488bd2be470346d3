/*
 * Creates one Config when the application starts and hands it out through getConfig; getConfig
 * returns null only before onCreate has run.
 */
package jp.valdefen.app;

import android.app.Application;

import jp.valdefen.config.Config;

/**
 * Holds the app-wide Config.
 */
public class ValdefenApplication extends Application {
    private Config config;

    @Override
    public void onCreate() {
        super.onCreate();
        config = new Config(this);
    }

    public Config getConfig() {
        return config;
    }
}
