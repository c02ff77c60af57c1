/*
 * Holds the running application in a static field, set in onCreate, so other classes can reach it.
 * At start it points the shared FileUtils temp folder at a "temp" directory inside the app's
 * external files folder. It also keeps the chosen song for other screens.
 */
package com.dalneto.videomaker.app;

import android.app.Application;

import com.videomaker.core.model.Music;
import com.videomaker.core.storage.FileUtils;

import java.io.File;

public class MyApplication extends Application {
    private static MyApplication instance;

    /**
     * The song the user finished the music screen with.
     */
    public Music selectedMusic;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FileUtils.tempDirectory = new File(getExternalFilesDir(null), "temp");
    }

    public void setSelectedMusic(Music music) {
        selectedMusic = music;
    }
}
