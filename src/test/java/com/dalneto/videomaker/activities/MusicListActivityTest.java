/*
 * Drives the song picker screen end to end under Robolectric. Each test writes MP3 files of
 * 104-byte frames into a temporary folder, registers them with the media-store provider created in
 * setUp, launches the activity and waits for its background loading. It then checks the list,
 * waveform, playback, markers, saving and ad bar through the activity's fields and the shadows of
 * the player, main looper, toasts, dialogs and logs. Player time advances only as far as the tests
 * idle the main looper.
 */
package com.dalneto.videomaker.activities;

import static com.dalneto.videomaker.Songs.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalneto.videomaker.R;
import com.dalneto.videomaker.Songs;
import com.dalneto.videomaker.app.MyApplication;
import com.dalneto.videomaker.stubs.MediaStoreProvider;
import com.dalneto.videomaker.view.MarkerView;
import com.google.android.gms.ads.AdView;
import com.videomaker.core.storage.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MusicListActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MusicListActivity> controller;

    @Before
    public void setUp() {
        // Runs before each test and registers the provider under the "media" authority, so
        // MediaStore queries from the activity and from Songs.add both go to it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
    }

    /**
     * A song of the given frames (26.1 ms each) in the media store.
     */
    private File song(String name, String title, String artist, int frames) throws Exception {
        File file = Songs.mp3(folder.newFile(name), frames);
        // The duration in ms is frames × 1152 samples × 1000 / 44100 Hz, truncated; for example,
        // 200 frames give 5224 ms.
        Songs.add(file, title, artist, frames * 1152000L / 44100);
        return file;
    }

    /**
     * Starts the screen and waits for the list and the first song to load.
     */
    private MusicListActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MusicListActivity.class).setup();
        MusicListActivity activity = controller.get();
        // Both conditions are awaited because the waveform and the player finish loading
        // separately.
        waitUntil(() -> activity.waveformView.initialized
                && shadowOf(activity.mediaPlayer).getState() == ShadowMediaPlayer.State.PREPARED);
        return activity;
    }

    private CheckBox row(MusicListActivity activity, int position) {
        // Each row's item view is itself a CheckBox, whose text and check state the tests read.
        return (CheckBox) activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsTheMp3SongsAndLoadsTheFirst() throws Exception {
        File alpha = song("a.mp3", "Alpha", "Artist", 200);
        song("b.mp3", "Beta", "Band", 100);
        // Adds a .wav row to the media store; the count of 2 below shows the list leaves it out.
        Songs.add(folder.newFile("c.wav"), "Gamma", "Group", 1000);

        MusicListActivity activity = launch();

        assertEquals(2, activity.adapter.getItemCount());
        assertTrue(row(activity, 0).isChecked());
        // A row shows the file name, while the screen title joins the song's title and artist.
        assertEquals("a.mp3", row(activity, 0).getText().toString());
        assertFalse(row(activity, 1).isChecked());
        assertEquals(alpha.getPath(), activity.filePath);
        assertEquals("Alpha - Artist", activity.getTitle().toString());
        assertEquals(200, activity.soundFile.getNumFrames());
        assertNotNull(activity.toolbar.getMenu().findItem(R.id.menu_done));
    }
    @Test
    public void noSongsShowsTheToastAndNoDoneItem() throws Exception {
        // With nothing in the media store the screen still starts, shows a toast and leaves the
        // done item out of the menu.
        MusicListActivity activity = Robolectric.buildActivity(MusicListActivity.class).setup().get();

        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No Music found in device\nPlease add music in sdCard", ShadowToast.getTextOfLatestToast());
        assertNull(activity.toolbar.getMenu().findItem(R.id.menu_done));
    }

    @Test
    public void clickingARowChecksItAloneAndPlaysItsSong() throws Exception {
        song("a.mp3", "Alpha", "Artist", 200);
        File beta = song("b.mp3", "Beta", "Band", 100);
        MusicListActivity activity = launch();

        row(activity, 1).performClick();
        // The click loads the second song and plays it once loaded, so isPlaying turning true also
        // means the load finished.
        waitUntil(() -> activity.isPlaying);

        assertEquals(beta.getPath(), activity.filePath);
        assertEquals(100, activity.soundFile.getNumFrames());
        assertEquals("Beta - Band", activity.getTitle().toString());
        assertFalse(row(activity, 0).isChecked());
        assertTrue(row(activity, 1).isChecked());
    }

    @Test
    public void theLoadedSongSpansTheMarkersAndTheTimeFields() throws Exception {
        song("a.mp3", "Alpha", "Artist", 232);
        MusicListActivity activity = launch();
        // Idling 200 ms more lets the loading dialog's closing run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertFalse(activity.progressDialog.isShowing());
        assertEquals(0, activity.startPos);
        // endPos 232 equals the frame count, one pixel per frame at zoom 1.0. 232 × 1152 / 44100 =
        // 6.0604 s, which shows as 6.06.
        assertEquals(232, activity.endPos);
        assertEquals("0.00", activity.startText.getText().toString());
        assertEquals("6.06", activity.endText.getText().toString());
        // 2000 ms at 44100 Hz and 1152 samples a frame is pixel 77, and pixel 77 is 2011 ms.
        assertEquals(77, activity.waveformView.secondsToPixels(2.0));
        assertEquals(77, activity.waveformView.secondsToFrames(2.0));
        assertEquals(2011, activity.waveformView.pixelsToMillisecs(77));
        assertEquals(2.0114, activity.waveformView.pixelsToSeconds(77), 0.0001);
    }

    @Test
    public void cancellingTheLoadingDialogClosesTheScreen() throws Exception {
        File pipe = new File(folder.getRoot(), "slow.mp3");
        // A named pipe blocks its reader until something writes to it, which holds the load, and
        // its dialog, open. This needs the host's mkfifo command.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Songs.add(pipe, "Slow", "Band", 2612);
        controller = Robolectric.buildActivity(MusicListActivity.class).setup();
        MusicListActivity activity = controller.get();
        waitUntil(() -> activity.progressDialog != null && activity.progressDialog.isShowing());

        // Cancelling the loading dialog is what closes the screen.
        activity.progressDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The song arrives only now; a daemon thread writes it, so that no reader fails the test
        // instead of hanging it.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                for (int i = 0; i < 100; i++) {
                    out.write(Songs.frame(100));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        writer.setDaemon(true);
        writer.start();

        waitUntil(activity::isFinishing);
        // The song written after the cancel never reaches the waveform.
        assertFalse(activity.waveformView.initialized);
    }

    @Test
    public void aFileThatIsNoMp3LogsTheExtensionError() throws Exception {
        song("a.mp3", "Alpha", "Artist", 100);
        MusicListActivity activity = launch();
        File wav = folder.newFile("song.wav");
        Songs.add(wav, "Song", "Band", 1000);

        // Pointing filePath at a .wav and reloading makes SoundFile.create return null for the
        // extension, which the screen then logs.
        activity.filePath = wav.getPath();
        activity.loadSoundFile();

        waitUntil(() -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.equals("This file type can't be read: wav")));
    }

    private void draw(MusicListActivity activity) {
        // Each draw also calls the listener's waveformDraw, which the fling test repeats to let
        // the fling run out.
        activity.waveformView.draw(new Canvas(Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void playbackFollowsTheCursorAndStopsAtTheEndMarker() throws Exception {
        song("a.mp3", "Alpha", "Artist", 400);
        MusicListActivity activity = launch();
        activity.endPos = activity.waveformView.secondsToPixels(2.0);

        activity.playButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause, shadowOf(activity.playButton.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        draw(activity);
        // After 1000 ms the cursor sits at pixel 38: 1.0 × 44100 / 1152 = 38.28, plus 0.5,
        // truncated.
        assertEquals(38, activity.waveformView.playbackPos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        draw(activity);

        assertFalse(activity.isPlaying);
        assertFalse(activity.mediaPlayer.isPlaying());
        // The position still reads about the 2100 ms idled in all, within 20 ms, although the end
        // marker lies at 2011 ms. Stopping also reset the cursor to -1 and the button to play.
        assertEquals(2100, activity.mediaPlayer.getCurrentPosition(), 20);
        assertEquals(-1, activity.waveformView.playbackPos);
        assertEquals(R.drawable.play, shadowOf(activity.playButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSeekTestResultIsKeptForAWeekAndFastSeekJumpsStayInTheRange() throws Exception {
        song("a.mp3", "Alpha", "Artist", 400);
        // Every data source now reports 10448 ms, the length of 400 frames, so files the player
        // opens that were never added with Songs.add still prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10448, 0));
        controller = Robolectric.buildActivity(MusicListActivity.class);
        controller.get().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("seek_test_result", true)
                .putLong("seek_test_date", System.currentTimeMillis() - 6 * 24 * 3600 * 1000L).commit();
        MusicListActivity activity = controller.setup().get();
        waitUntil(() -> activity.fastSeekEnabled && activity.waveformView.initialized);
        activity.startPos = 200;
        // Sets a selection from pixel 200 to 300, inside the 400-frame song.
        activity.endPos = 300;

        // The player holds the range alone, so its time 0 is the start marker's.
        activity.playButton.performClick();
        assertEquals(activity.playStartPosition, activity.playOffset);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        activity.rewButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rewind goes to the range's start, which is the player's 0, and fast forward goes to its
        // end, the range's length in ms.
        assertEquals(0, activity.mediaPlayer.getCurrentPosition());
        activity.ffwdButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.playEndPosition - activity.playStartPosition, activity.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void ffwdJumpsWhilePlayingAndRewFocusesTheStartWhenStopped() throws Exception {
        song("a.mp3", "Alpha", "Artist", 400);
        MusicListActivity activity = launch();
        activity.playButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        activity.ffwdButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 6000 ms is the 1000 ms already played plus a 5000 ms jump.
        assertEquals(6000, activity.mediaPlayer.getCurrentPosition());
        activity.playButton.performClick();
        assertFalse(activity.isPlaying);
        activity.rewButton.performClick();

        // Once playback is paused, rewind no longer seeks but moves focus to the start marker.
        assertTrue(activity.startMarker.hasFocus());
    }

    @Test
    public void typingAnEndTimeMovesTheEndMarker() throws Exception {
        song("a.mp3", "Alpha", "Artist", 400);
        MusicListActivity activity = launch();

        activity.endText.requestFocus();
        activity.endText.setText("1.5");

        // 1.5 s is 57.42 frames, and adding 0.5 and truncating gives pixel 57.
        assertEquals(57, activity.endPos);
    }

    private static void touch(View view, int action, float x, long time) {
        // Every event uses down time 0, y 10 and no meta state; only the action, x and event time
        // vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 10, 0));
    }

    @Test
    public void draggedMarkersStayInTheSongAndInOrder() throws Exception {
        song("a.mp3", "Alpha", "Artist", 400);
        MusicListActivity activity = launch();
        MarkerView start = activity.startMarker;
        MarkerView end = activity.endMarker;

        touch(end, MotionEvent.ACTION_DOWN, 500, 0);
        touch(end, MotionEvent.ACTION_MOVE, 300, 10);
        touch(end, MotionEvent.ACTION_UP, 300, 20);
        // The end marker starts at 400, the song's length, so dragging it 200 px left lands it on
        // 200.
        assertEquals(200, activity.endPos);
        touch(start, MotionEvent.ACTION_DOWN, 0, 30);
        touch(start, MotionEvent.ACTION_MOVE, 300, 40);
        touch(start, MotionEvent.ACTION_UP, 300, 50);
        // The start marker dragged 300 px right from 0 would pass the end marker at 200, so it
        // stops there.
        assertEquals(200, activity.startPos);
        touch(end, MotionEvent.ACTION_DOWN, 0, 60);
        touch(end, MotionEvent.ACTION_MOVE, 900, 70);

        // The end marker, dragged 900 px right from 200, is capped at the song's 400 frames.
        assertEquals(400, activity.endPos);
    }

    @Test
    public void theWaveformDragsAndFlingsWithinTheSong() throws Exception {
        song("a.mp3", "Alpha", "Artist", 400);
        MusicListActivity activity = launch();
        draw(activity);

        touch(activity.waveformView, MotionEvent.ACTION_DOWN, 200, 0);
        touch(activity.waveformView, MotionEvent.ACTION_MOVE, 150, 10);
        // Dragging the waveform 50 px left scrolls it 50 frames forward.
        assertEquals(50, activity.scrollOffset);
        // The finger having moved 100 px in 20 ms makes this ACTION_UP a fling, which keeps
        // scrolling over the draws below.
        touch(activity.waveformView, MotionEvent.ACTION_UP, 100, 20);
        for (int i = 0; i < 100; i++) {
            draw(activity);
        }

        // The fling stops where the last frame sits in the middle column: 400 frames less half of
        // 320 pixels, which is 240.
        assertEquals(400 - 320 / 2, activity.scrollOffset);
        assertFalse(activity.isPlaying);
    }

    @Test
    public void aTapOnTheWaveformPlaysFromThere() throws Exception {
        song("a.mp3", "Alpha", "Artist", 400);
        MusicListActivity activity = launch();

        touch(activity.waveformView, MotionEvent.ACTION_DOWN, 50, 0);
        // A down and up at the same x is no fling, so the touch end plays from pixel 50.
        touch(activity.waveformView, MotionEvent.ACTION_UP, 50, 50);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.mediaPlayer.isPlaying());
        // Pixel 50 is 50 × 1152 / 44100 s, or 1306.1 ms, rounded to 1306.
        assertEquals(1306, activity.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void doneSavesTheSelectionAndReturnsIt() throws Exception {
        File alpha = song("a.mp3", "Alpha", "Artist", 400);
        MusicListActivity activity = launch();
        activity.startPos = 100;
        activity.endPos = 200;

        shadowOf(activity).clickMenuItem(R.id.menu_done);
        waitUntil(activity::isFinishing);

        File out = new File(FileUtils.tempDirectory, "temp.mp3");
        byte[] song = Files.readAllBytes(alpha.toPath());
        // Each test frame is 104 bytes, so frames 100 to 199 are bytes 10400 to 20799 of the song,
        // copied unchanged.
        assertArrayEquals(Arrays.copyOfRange(song, 100 * 104, 200 * 104), Files.readAllBytes(out.toPath()));
        assertSame(activity.selectedSong, MyApplication.getInstance().selectedMusic);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(out.getAbsolutePath(), result.getStringExtra("resultPath"));
        // 100 frames last 2.61 s, which the result reports as 3.
        assertEquals(3, result.getIntExtra("duration", 0));
    }

    @Test
    public void backAndUpCloseTheScreenCancelled() throws Exception {
        // Back and the toolbar's up item both finish the screen without setting a result.
        MusicListActivity back = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        back.onBackPressed();
        MusicListActivity up = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        shadowOf(up).clickMenuItem(android.R.id.home);

        for (MusicListActivity activity : new MusicListActivity[]{back, up}) {
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void aPlayErrorShowsTheFailureDialogWhoseOkCloses() throws Exception {
        song("a.mp3", "Alpha", "Artist", 400);
        MusicListActivity activity = launch();
        shadowOf(activity.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Releasing the player with emulated invalid states makes the next play fail, which leads
        // to the failure dialog.
        activity.mediaPlayer.release();

        activity.playButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The song could not be played",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // OK finishes the screen, and since no result was set, it closes cancelled.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void onlineTheAdBarHoldsAnAdThatFollowsTheScreen() throws Exception {
        controller = Robolectric.buildActivity(MusicListActivity.class).setup();
        AdView adView = (AdView) controller.get().adContainer.getChildAt(0);
        // Robolectric reports a connected network by default, so an ad view is added and holds a
        // request.
        assertNotNull(adView.request);
        controller.pause();
        assertTrue(adView.paused);
        controller.resume();
        assertFalse(adView.paused);
        controller.pause().stop().destroy();
        // Each pause, resume and destroy of the activity is passed on to the ad view.
        assertTrue(adView.destroyed);
    }

    @Test
    public void offlineTheAdBarStaysEmpty() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network AdHelper.canShowAds returns false, so no ad view is added.
        shadowOf(manager).setActiveNetworkInfo(null);

        MusicListActivity activity = Robolectric.buildActivity(MusicListActivity.class).setup().get();

        assertEquals(0, activity.adContainer.getChildCount());
    }
}
