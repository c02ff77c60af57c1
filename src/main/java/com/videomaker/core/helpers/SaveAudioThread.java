/*
 * Performs the save on its own thread and hands the outcome back through the activity's handler.
 * Dismissing the progress dialog, setting the result and finishing, or showing the error, all
 * happen on the handler's thread rather than this one. The activity must already hold a loaded
 * soundFile, a handler and a progress dialog.
 */
package com.videomaker.core.helpers;

import android.app.Activity;
import android.content.Intent;

import com.dalneto.videomaker.R;
import com.dalneto.videomaker.activities.MusicListActivity;

import java.io.File;

/**
 * Writes the frames from startFrame up to endFrame of the activity's song to outPath, then closes
 * the screen with RESULT_OK and the result's path, title and duration, or shows the failure dialog.
 */
public class SaveAudioThread extends Thread {
    public MusicListActivity activity;
    public String outPath;
    public int startFrame;
    public int endFrame;
    public String resultPath;
    public String title;
    public int duration;

    public SaveAudioThread(MusicListActivity activity, String outPath, int startFrame, int endFrame,
                           String resultPath, String title, int duration) {
        this.activity = activity;
        this.outPath = outPath;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.resultPath = resultPath;
        this.title = title;
        this.duration = duration;
    }

    @Override
    public void run() {
        try {
            // The count is endFrame - startFrame, so frames 100 to 200 copy 100 frames. writeFile
            // also stops at the song's last frame, and an end at or before the start writes an
            // empty file.
            activity.soundFile.writeFile(new File(outPath), startFrame, endFrame - startFrame);
            activity.handler.post(new Runnable() {
                public void run() {
                    activity.progressDialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("resultPath", resultPath);
                    intent.putExtra("title", title);
                    intent.putExtra("duration", duration);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            });
        } catch (final Exception e) {
            // Any exception from the write, not only an I/O error, ends in the failure dialog,
            // posted the same way as the success path.
            activity.handler.post(new Runnable() {
                public void run() {
                    activity.progressDialog.dismiss();
                    activity.showError(e, R.string.write_error);
                }
            });
        }
    }
}
