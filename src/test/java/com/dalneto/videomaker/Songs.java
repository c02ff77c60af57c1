package com.dalneto.videomaker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;

import com.videomaker.core.helpers.SeekTest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * MP3 files made of frames with chosen gains, songs put in the media-store stand-in and in
 * Robolectric's MediaPlayer, and a wait for the activity's threads.
 */
public final class Songs {
    /**
     * The seek test's silence frame (MPEG-1 Layer III, 32 kbit/s, 44100 Hz, mono, no CRC: 104 bytes)
     * with global_gain gain in granule 0 (bit 71) and gain / 2 in granule 1 (bit 130).
     */
    public static byte[] frame(int gain) {
        byte[] frame = SeekTest.silenceFrame.clone();
        setByte(frame, 71, gain);
        setByte(frame, 130, gain / 2);
        return frame;
    }

    /**
     * Writes value's 8 bits from bit on, most significant first.
     */
    public static void setByte(byte[] data, int bit, int value) {
        for (int i = 0; i < 8; i++, bit++) {
            if ((value >> (7 - i) & 1) != 0) {
                data[bit >> 3] |= (byte) (0x80 >> (bit & 7));
            }
        }
    }

    public static File mp3(File file, int frames) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < frames; i++) {
                out.write(frame(100 + i % 50));
            }
        }
        return file;
    }

    /**
     * Adds the file's row to the media store and lets Robolectric's MediaPlayer play it.
     */
    public static void add(File file, String title, String artist, long durationMs) {
        ContentValues values = new ContentValues();
        values.put(Media.TITLE, title);
        values.put(Media.ARTIST, artist);
        values.put(Media.DATA, file.getAbsolutePath());
        values.put(Media.DISPLAY_NAME, file.getName());
        values.put(Media.DURATION, durationMs);
        values.put(Media.IS_MUSIC, 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
    }

    /**
     * Runs the main looper, 10 ms at a time, until the background threads have brought about done.
     */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }
}
