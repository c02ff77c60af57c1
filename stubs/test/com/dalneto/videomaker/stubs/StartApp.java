// The start, the host's part: under Robolectric (Android's host here) it fills the media-store
// stand-in with the audio files of the folder -Dmusic names, launches the manifest's launcher
// activity, waits for the list and the first song and prints what the screen shows.
// mvn -q test -Dtest=StartApp -Dmusic=stubs/music
package com.dalneto.videomaker.stubs;

import static com.dalneto.videomaker.Songs.waitUntil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.dalneto.videomaker.Songs;
import com.dalneto.videomaker.activities.MusicListActivity;
import com.videomaker.core.audio.soundfile.SoundFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        for (File file : new File(System.getProperty("music")).getAbsoluteFile().listFiles()) {
            SoundFile sound = SoundFile.create(file.getPath(), null);
            String name = file.getName();
            Songs.add(file, name.substring(0, name.lastIndexOf('.')), null, sound == null ? 0
                    : sound.getNumFrames() * 1000L * sound.getSamplesPerFrame() / sound.getSampleRate());
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MusicListActivity activity = (MusicListActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        waitUntil(() -> activity.waveformView.initialized || ShadowToast.getTextOfLatestToast() != null);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            CheckBox row = (CheckBox) activity.recyclerView.getChildAt(i);
            System.out.println((row.isChecked() ? "[x] " : "[ ] ") + row.getText());
        }
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Start: " + activity.startText.getText() + "  End: " + activity.endText.getText());
    }
}
