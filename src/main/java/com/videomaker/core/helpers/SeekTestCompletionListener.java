package com.videomaker.core.helpers;

import android.media.MediaPlayer;

/**
 * Marks when the fast-seek test's playback completed.
 */
public class SeekTestCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer player) {
        SeekTest.playEndTime = System.currentTimeMillis();
    }
}
