/*
 * Lets the user pick an MP3 from the device's media store and shows its waveform with draggable
 * start and end markers. It plays the chosen range and starts a save of that range. LoadMusicTask
 * queries MediaStore off the UI thread, fills the list and selects the first song, then
 * loadSoundFile starts two threads. One runs or reads a week-cached MP3 seek test and prepares a
 * MediaPlayer; the other decodes the SoundFile, joins the first and posts the waveform setup to
 * the handler. Positions are waveform pixels at the current zoom level, and updateDisplay turns
 * them into scrolling, playhead and marker layout.
 */
package com.dalneto.videomaker.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import com.videomaker.core.audio.soundfile.SoundFile;
import com.videomaker.core.helpers.ErrorDialogListener;
import com.videomaker.core.helpers.MusicItemClickListener;
import com.videomaker.core.helpers.SaveAudioThread;
import com.videomaker.core.helpers.SeekTest;
import com.videomaker.core.helpers.SeekTestCompletionListener;
import com.videomaker.core.model.Music;
import com.videomaker.core.storage.FileUtils;
import com.videomaker.core.utils.AdHelper;
import com.videomaker.core.utils.SongMetadataReader;
import com.dalneto.videomaker.R;
import com.dalneto.videomaker.app.MyApplication;
import com.dalneto.videomaker.view.MarkerView;
import com.dalneto.videomaker.view.WaveformView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * Receives drag, tap and fling callbacks from its WaveformView and both MarkerViews; each callback
 * only changes fields below and lets updateDisplay redraw.
 */
public class MusicListActivity extends AppCompatActivity implements MarkerView.MarkerListener, WaveformView.WaveformListener {
    public ImageButton playButton;
    public ImageButton rewButton;
    public ImageButton ffwdButton;
    public TextView startText;
    public TextView endText;

    public AdView adView;
    public InterstitialAd secondaryAd;
    public SoundFile soundFile;
    public Toolbar toolbar;

    public RecyclerView recyclerView;
    public MusicAdapter adapter;
    public ArrayList<Music> musicList;

    public WaveformView waveformView;
    public MarkerView startMarker;
    public MarkerView endMarker;
    public String title;
    public String artist;
    /**
     * Length of the waveform in pixels at the current zoom level; it bounds markers and scrolling.
     * It stays 0 until a sound file is loaded, so every clamp pins positions to 0 before then.
     */
    public int maxPosition;
    /**
     * Selection bounds in waveform pixels; markerTouchMove keeps startPos no greater than endPos.
     */
    public int startPos;
    public int endPos;
    /**
     * Mirror the markers' alpha so updateDisplay changes it only when a marker crosses the left
     * edge, not on every frame.
     */
    public boolean startMarkerVisible;
    public boolean endMarkerVisible;
    /**
     * Last values written to the time fields; -1 differs from any position, so updateRunnable
     * rewrites both fields on its next run.
     */
    public int lastStartDisplayed;
    public int lastEndDisplayed;
    /**
     * Snapshots taken when a touch begins; moves are computed from these plus the finger's total
     * travel, so small per-event rounding does not build up.
     */
    public int touchInitialOffset;
    public int touchInitialStartPos;
    public int touchInitialEndPos;
    public float touchStart;
    public long touchStartTime;
    /**
     * scrollOffset is the waveform pixel at the left edge of the view, targetOffset is where
     * updateDisplay eases it to, and scrollVelocity is a fling speed that decays each frame.
     */
    public int scrollOffset;
    public int targetOffset;
    public int scrollVelocity;
    public boolean scrolling;
    /**
     * Measured waveform width, refreshed in waveformDraw; it is 0 before the first draw, so
     * half-width clamps use 0 until then.
     */
    public int visibleWidth;
    /**
     * Time of the last progress-dialog update, used to throttle updates to one per 100 ms.
     */
    public long lastProgressUpdate;
    public Handler handler;
    public File sourceFile;
    public String extension;
    /**
     * The value "record" means no song is selected; onPostExecute and onCreateOptionsMenu compare
     * against it.
     */
    public String filePath = "record";
    /**
     * Cleared when the loading dialog is cancelled; returned from every reportProgress call and
     * checked after decoding to decide whether to finish the activity.
     */
    public boolean loadingActive;
    public ProgressDialog progressDialog;

    public MediaPlayer mediaPlayer;
    public boolean isPlaying;
    /**
     * Song-time bounds of the current playback in ms. playOffset is the song time at which the
     * player's data source begins: nonzero only when a byte subset of the file is playing, so song
     * time is player time plus playOffset.
     */
    public int playStartPosition;
    public int playEndPosition;
    public int playOffset;

    public LinearLayout adContainer;

    public Music selectedSong;

    /**
     * Screen density and marker offsets in pixels, computed from dp values in onCreate.
     */
    public float density;
    public int markerTopMargin;
    public int startMarkerOffset;
    public int endMarkerOffset;
    /**
     * Written by the player thread in loadSoundFile, read by playFrom to choose subset playback.
     */
    public boolean fastSeekEnabled;

    /**
     * True while a finger drags the waveform or a marker; it freezes easing and flinging in
     * updateDisplay and makes setTargetOffset a no-op.
     */
    public boolean dragging;

    /**
     * When true, the UI-thread part of loading calls playFrom(startPos) once the waveform is
     * ready.
     */
    public boolean playAfterLoad = false;

    /**
     * Centers the view on a marker: the target is the marker pixel minus half the view width, e.g.
     * startPos 900 and visibleWidth 600 give 600 before clamping. The display refresh is posted to
     * run 100 ms later on the handler.
     */
    public void scrollToMarker(MarkerView marker) {
        scrolling = false;
        if (marker == startMarker) {
            setTargetOffset(startPos - visibleWidth / 2);
        } else {
            setTargetOffset(endPos - visibleWidth / 2);
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                updateDisplay();
            }
        }, 100);
    }

    /**
     * Recenters on the end marker and refreshes at once; markerTouchEnd uses it after an
     * end-marker drag.
     */
    public final void centerOnEnd() {
        setTargetOffset(endPos - visibleWidth / 2);
        updateDisplay();
    }

    public final void centerOnStart() {
        setTargetOffset(startPos - visibleWidth / 2);
        updateDisplay();
    }

    /**
     * Logs the message and full stack trace, sets RESULT_CANCELED and shows a dialog that can only
     * be closed through its OK button, handled by ErrorDialogListener.
     */
    public final void showError(Exception e, int messageId) {
        CharSequence message = getResources().getText(messageId);
        Log.e("", "Error: " + message);

        // The stack trace is printed into an in-memory stream so it reaches the log as one string.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        e.printStackTrace(new PrintWriter(stream, true));
        Log.e("", stream.toString());
        CharSequence title = getResources().getText(R.string.alert_title_failure);
        setResult(RESULT_CANCELED, new Intent());
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MovieMakerAlertDialog);
        builder.setTitle(title);
        builder.setMessage(message);
        ErrorDialogListener listener = new ErrorDialogListener(this);
        builder.setPositiveButton(getText(R.string.alert_ok_button), listener);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Advances one animation frame. It is synchronized on the activity, the same monitor as
     * playFrom and stopPlayback, and it is driven again by waveformDraw after every redraw until
     * scrolling settles and playback stops.
     */
    public void updateDisplay() {
        synchronized (this) {
            if (isPlaying) {
                // Song time in ms: the player's own position plus playOffset, so subset playback
                // maps back to the whole song.
                int now = mediaPlayer.getCurrentPosition() + playOffset;
                double zoomFactor = this.waveformView.zoomFactorByZoomLevel[this.waveformView.zoomLevel];
                // Converts ms to pixels as ms * sampleRate * zoomFactor / (samplesPerFrame *
                // 1000), rounded. For example, 2000 ms at 44100 Hz, zoom 1.0 and 1152 samples per
                // frame gives 76.5625, and adding 0.5 makes 77.
                int intPos = (int) (now * 1.0 * this.waveformView.sampleRate * zoomFactor
                        / (this.waveformView.samplesPerFrame * 1000.0) + 0.5);
                this.waveformView.setPlayback(intPos);
                // Keeps the playhead centered, subject to setTargetOffset's clamping.
                setTargetOffset(intPos - (this.visibleWidth / 2));
                // Stops once song time reaches the end computed in playFrom.
                if (now >= playEndPosition) {
                    stopPlayback();
                }
            }
            // While a finger drags, the touch handlers set scrollOffset directly and this block is
            // skipped.
            if (!dragging) {
                if (scrollVelocity != 0) {
                    // Fling step: moves by velocity/30 and decays the velocity by 80 per frame.
                    // For example, 1000 moves 33 and leaves 920; any velocity between -80 and 80
                    // moves once, e.g. 50/30 = 1, then drops to 0.
                    int offsetDelta = scrollVelocity / 30;
                    if (scrollVelocity > 80) {
                        scrollVelocity -= 80;
                    } else if (scrollVelocity < -80) {
                        scrollVelocity += 80;
                    } else {
                        scrollVelocity = 0;
                    }
                    scrollOffset += offsetDelta;
                    // Stops the fling at either edge: the view center may not pass maxPosition and
                    // the left edge may not go below 0.
                    if (scrollOffset + (visibleWidth / 2) > maxPosition) {
                        scrollOffset = maxPosition - (visibleWidth / 2);
                        scrollVelocity = 0;
                    }
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                        scrollVelocity = 0;
                    }
                    // The target follows the fling so the easing branch does not pull the view
                    // back when the fling ends.
                    targetOffset = scrollOffset;
                } else {
                    // Easing step: covers a tenth of the remaining distance, or at least 1 pixel.
                    // A gap of 250 moves 25, a gap of 7 moves 1 and a gap of -35 moves -3.
                    int delta = targetOffset - scrollOffset;
                    if (delta > 10) {
                        delta /= 10;
                    } else if (delta > 0) {
                        delta = 1;
                    } else if (delta < -10) {
                        delta /= 10;
                    } else if (delta < 0) {
                        delta = -1;
                    }
                    scrollOffset += delta;
                }
            }
            // Pushes selection and offset into the waveform and requests a redraw; that redraw
            // calls waveformDraw, which closes the animation loop.
            waveformView.selectionStart = startPos;
            waveformView.selectionEnd = endPos;
            waveformView.offset = scrollOffset;
            waveformView.invalidate();

            // Accessibility descriptions carry each marker's time as formatted by formatTime.
            startMarker.setContentDescription(getResources().getText(R.string.start_marker) + " " + formatTime(startPos));
            endMarker.setContentDescription(getResources().getText(R.string.end_marker) + " " + formatTime(endPos));

            // Screen x of the start marker is its pixel minus the scroll and startMarkerOffset.
            // When the whole marker lies left of the view it is hidden and parked at x 0.
            int startX = startPos - scrollOffset - startMarkerOffset;
            if ((startX + startMarker.getWidth()) < 0) {
                if (startMarkerVisible) {
                    startMarker.setAlpha(0.0f);
                    startMarkerVisible = false;
                }
                startX = 0;
            } else {
                // Showing the marker again is posted with zero delay, so it happens after this
                // pass rather than inside it.
                if (!startMarkerVisible) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            startMarkerVisible = true;
                            startMarker.setAlpha(1f);
                        }
                    }, 0);
                }
            }

            // Screen x of the end marker subtracts its own width and adds endMarkerOffset. For
            // example, endPos 500, scroll 100, width 96 and offset 96 give 400.
            int endX = endPos - scrollOffset - endMarker.getWidth() + endMarkerOffset;
            if ((endX + endMarker.getWidth()) < 0) {
                if (endMarkerVisible) {
                    endMarker.setAlpha(0.0f);
                    endMarkerVisible = false;
                }
                endX = 0;
            } else {
                if (!endMarkerVisible) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            endMarkerVisible = true;
                            endMarker.setAlpha(1f);
                        }
                    }, 0);
                }
            }

            // Markers are placed with fresh RelativeLayout margins on each frame: the start marker
            // sits markerTopMargin below the top and the end marker's bottom meets the waveform's
            // bottom.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(startX, markerTopMargin, 0, 0);
            startMarker.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int endY = waveformView.getMeasuredHeight() - endMarker.getHeight();
            params.setMargins(endX, endY, 0, 0);
            endMarker.setLayoutParams(params);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving by back reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Views and listeners are wired before the first updateDisplay, which reads the markers and
     * waveform. The handler must exist before anything posts to it, and music loading starts only
     * after the layout is set.
     */
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        // A player exists from the start, so playFrom has one before the player thread replaces
        // it.
        mediaPlayer = new MediaPlayer();
        isPlaying = false;
        soundFile = null;
        scrolling = false;
        handler = new Handler();

        setContentView(R.layout.activity_music_list);
        recyclerView = findViewById(R.id.rvMusicList);
        toolbar = findViewById(R.id.toolbar);


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        // dp values become pixels, e.g. at density 2.0 the offsets are 92 and 96 and the top
        // margin is 20.
        startMarkerOffset = (int) (46 * density);
        endMarkerOffset = (int) (48 * density);
        markerTopMargin = (int) (10 * density);

        startText = findViewById(R.id.starttext);
        // Both fields share one watcher, which uses focus to decide which field the user edited.
        startText.addTextChangedListener(textWatcher);
        endText = findViewById(R.id.endtext);
        endText.addTextChangedListener(textWatcher);

        playButton =  findViewById(R.id.play);
        playButton.setOnClickListener(playListener);
        rewButton =  findViewById(R.id.rew);
        rewButton.setOnClickListener(rewListener);
        ffwdButton =  findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(ffwdListener);
        // playButton is assigned and isPlaying is false, so this shows the play icon.
        updatePlayButton();

        waveformView = findViewById(R.id.waveform);
        waveformView.setListener(this);

        maxPosition = 0;
        lastStartDisplayed = -1;
        lastEndDisplayed = -1;

        if (soundFile != null) {
            waveformView.setSoundFile(soundFile);
            waveformView.recomputeHeights(density);
            maxPosition = waveformView.lengthByZoomLevel[waveformView.zoomLevel];
        }

        startMarker = findViewById(R.id.startmarker);
        startMarker.setListener(this);
        startMarker.setAlpha(1f);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;

        endMarker = findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(1f);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;

        // First layout pass with every position still 0.
        updateDisplay();
        setSupportActionBar(toolbar);
        new LoadMusicTask().execute();
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Starts the 100 ms time-field refresh loop; onDestroy removes it.
        handler.postDelayed(updateRunnable, 100);

        adContainer = findViewById(R.id.linearAds);
        // The banner is created only when AdHelper allows ads; onPause, onResume and onDestroy
        // forward to it when it exists.
        if (AdHelper.canShowAds(this)) {
            adView = new AdView(MusicListActivity.this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            adContainer.addView(adView);
            adView.loadAd(adRequest);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Done stops playback, turns the markers into frames, shows a spinner that cannot be
        // cancelled and starts a SaveAudioThread on a temp file. It also records the selected song
        // in MyApplication on either branch.
        if (id == R.id.menu_done) {
            if (isPlaying) {
                stopPlayback();
            }
            File outDir = FileUtils.tempDirectory;
            outDir.mkdirs();
            // The extension keeps its leading dot, so a selected ".mp3" song gives "temp.mp3"; any
            // earlier file of that name is deleted first.
            final File outFile = new File(outDir, "temp" + extension);
            if (outFile.exists()) {
                FileUtils.delete(outFile);
            }
            final String outputFilename = outFile.getAbsolutePath();
            if (outputFilename == null) {
                showError(new Exception(), R.string.no_unique_filename);
            } else {
                // Markers go from pixels to seconds to frames through the waveform's own
                // conversions.
                double startTime = waveformView.pixelsToSeconds(startPos);
                double endTime = waveformView.pixelsToSeconds(endPos);
                final int startFrame = waveformView.secondsToFrames(startTime);
                final int endFrame = waveformView.secondsToFrames(endTime);

                progressDialog = new ProgressDialog(MusicListActivity.this,
                        R.style.AppCompatAlertDialogStyle);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle(R.string.progress_dialog_saving);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Whole-second duration rounded half up, e.g. 12.3 s to 47.9 s is 35.6, which
                // becomes 36.
                final int duration = (int) (endTime - startTime + 0.5);
                SaveAudioThread converter = new SaveAudioThread(
                        MusicListActivity.this,
                        outputFilename,
                        startFrame,
                        endFrame,
                        outputFilename,
                        "temp",
                        duration
                );
                converter.start();
            }
            MyApplication.getInstance().setSelectedMusic(selectedSong);
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("StaticFieldLeak")
    public class LoadMusicTask extends AsyncTask<Void, Void, Void> {
        public ProgressDialog dialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(MusicListActivity.this);
            dialog.setTitle("Please wait");
            dialog.setMessage("Loading music...");
            dialog.show();
        }

        @Override
        public Void doInBackground(Void... voids) {

            // Rows arrive sorted by title ascending and only when IS_MUSIC is nonzero; the list is
            // built locally and published at the end.
            ArrayList<Music> musicList = new ArrayList<>();
            Cursor musiccursor = getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.DURATION}, MediaStore.Audio.Media.IS_MUSIC + " != 0",
                    null,
                    MediaStore.Audio.Media.TITLE + " ASC");
            int displayNameColIndex = musiccursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int dataColIndex = musiccursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int durationColIndex = musiccursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            // Only rows with a non-empty path ending in ".mp3" are kept; the check is
            // case-sensitive, so a path ending ".MP3" is skipped.
            while (musiccursor.moveToNext()) {
                boolean ok;
                String filepath = musiccursor.getString(dataColIndex);
                ok = ((!TextUtils.isEmpty(filepath)) &&
                        (filepath.endsWith(".mp3")));
                if (ok) {
                    Music music = new Music();
                    music.path = filepath;
                    // MediaStore reports duration in milliseconds.
                    music.duration = musiccursor.getLong(durationColIndex);
                    music.name = musiccursor.getString(displayNameColIndex);
                    musicList.add(music);
                }
            }
            musiccursor.close();
            // The first song becomes the default selection, which matches index 0 being checked in
            // MusicAdapter. With no songs, filePath is reset to the "record" sentinel.
            MusicListActivity.this.musicList = musicList;
            if (MusicListActivity.this.musicList.size() > 0) {
                selectedSong = MusicListActivity.this.musicList.get(0);
                MusicListActivity.this.filePath = selectedSong.path;
            } else {

                MusicListActivity.this.filePath = "record";
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            // With a song selected, the list is shown and the first song is loaded. The options
            // menu is then rebuilt so onCreateOptionsMenu inflates the done item. With no songs, a
            // toast tells the user.
            if (!MusicListActivity.this.filePath.equals("record")) {
                MusicListActivity.this.adapter = new MusicAdapter(MusicListActivity.this.musicList);
                MusicListActivity.this.recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
                MusicListActivity.this.recyclerView.setItemAnimator(new DefaultItemAnimator());
                MusicListActivity.this.recyclerView.setAdapter(adapter);
                MusicListActivity.this.loadSoundFile();
                getDelegate().invalidateOptionsMenu();
            } else {
                if (MusicListActivity.this.musicList.size() == 0) {
                    Toast.makeText(getApplicationContext(), "No Music found in device\nPlease add music in sdCard", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Shows one checkbox per song. Checked state lives in a position-keyed SparseBooleanArray with
     * position 0 checked at construction, and clicks are handed to MusicItemClickListener together
     * with the adapter and position.
     */
    public class MusicAdapter extends RecyclerView.Adapter {
        public ArrayList<Music> songs;
        public int selectedIndex = 0;
        public SparseBooleanArray selectedItems = new SparseBooleanArray();

        public MusicAdapter(ArrayList<Music> songs) {
            super();
            this.songs = songs;
            selectedItems.put(selectedIndex, true);
        }

        @Override
        public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.items_music, parent, false);
            return new MusicViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
            MusicViewHolder holder = (MusicViewHolder) viewHolder;
            holder.checkBox.setText(songs.get(position).name);
            // Recycled holders take their checked state from the map, defaulting to false, so a
            // reused row never keeps a stale check.
            holder.checkBox.setChecked(selectedItems.get(position, false));
            // A new listener captures this row's position on every bind, which is why the lint
            // warning on the position parameter is suppressed.
            holder.checkBox.setOnClickListener(new MusicItemClickListener(this, position));
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        public class MusicViewHolder extends RecyclerView.ViewHolder {
            public CheckBox checkBox;

            public MusicViewHolder(View view) {
                super(view);
                checkBox = view.findViewById(R.id.radioMusicName);
            }
        }
    }

    /**
     * Formats a pixel position as seconds with two decimals, such as 7.25 giving "7.25" and 1.04
     * giving "1.04". It returns "" until the waveform is initialized.
     */
    public String formatTime(int pixels) {
        if (waveformView != null && waveformView.initialized) {
            double seconds = waveformView.pixelsToSeconds(pixels);
            int whole_secs = (int) seconds;
            // Rounds the fraction to hundredths; a fraction below 1 rounds to at most 100, e.g.
            // 3.996 gives 100.
            int hundredths = (int) ((seconds - whole_secs) * 100.0 + 0.5);
            // Carries a rounded 100 into the seconds, so 3.996 prints "4.00"; hundredths is 0
            // after the carry, and 0 times 10 stays 0.
            if (hundredths >= 100) {
                whole_secs++;
                hundredths -= 100;
                if (hundredths < 10) {
                    hundredths *= 10;
                }
            }
            // Pads a single digit, so 4 hundredths prints ".04" rather than ".4".
            if (hundredths < 10) {
                return Integer.toString(whole_secs) + ".0" +Integer.toString(hundredths);
            } else {
                return Integer.toString(whole_secs) + "." +Integer.toString(hundredths);
            }
        } else {
            return "";
        }
    }

    /**
     * Sets the window title, shows a cancellable progress dialog and starts two threads. The
     * decode thread joins the player thread before posting the waveform setup, so the UI shows the
     * waveform only after the player has been prepared or has failed.
     */
    public void loadSoundFile() {
        sourceFile = new File(filePath);
        // Extension from the last dot inclusive, e.g. "/music/a.b/song.mp3" gives ".mp3"; paths
        // from LoadMusicTask all end in ".mp3", so a dot is present.
        extension = filePath.substring(filePath.lastIndexOf('.'),
                filePath.length());
        SongMetadataReader loader =
                new SongMetadataReader(MusicListActivity.this, filePath);

        title = loader.title;
        artist = loader.artist;
        String titleLabel = title;
        // The title becomes "Title - Artist" only when an artist is non-empty.
        if (artist != null && artist.length() > 0) {
            titleLabel = titleLabel + " - " + artist;
        }
        setTitle(titleLabel);

        lastProgressUpdate = System.currentTimeMillis();
        loadingActive = true;
        progressDialog = new ProgressDialog(MusicListActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        // Cancelling the dialog clears loadingActive. reportProgress then returns false on every
        // later call, and after decoding the activity finishes instead of showing the waveform.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                loadingActive = false;
            }
        });
        progressDialog.show();

        SoundFile.ProgressListener listener =
                new SoundFile.ProgressListener() {
                    public boolean reportProgress(double fractionComplete) {
                        long now = System.currentTimeMillis();
                        // Updates at most once per 100 ms, scaling the fraction to the dialog's
                        // maximum, e.g. 0.37 with max 100 shows 37.
                        if (now - lastProgressUpdate > 100) {
                            progressDialog.setProgress(
                                    (int) (progressDialog.getMax() * fractionComplete));
                            lastProgressUpdate = now;
                        }
                        return loadingActive;
                    }
                };

        // Run the fast seek test and create the MediaPlayer in a background thread
        fastSeekEnabled = false;
        Thread playerThread = new Thread() {
            public void run() {
                // Checks whether the MediaPlayer can seek accurately within an MP3; the result is cached for a week
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                byte[] silenceFrame = SeekTest.silenceFrame;
                Log.i("Ringdroid", "Running CanSeekAccurately");
                // A stored result newer than one week is used as is; otherwise the test below runs
                // and stores a fresh date and result.
                boolean canFastSeek = prefs.getBoolean("seek_test_result", false);
                long testDate = prefs.getLong("seek_test_date", 0L);
                long now = new Date().getTime();
                if (now - testDate < DateUtils.WEEK_IN_MILLIS) {
                    Log.i("Ringdroid", "Fast MP3 seek result cached: " + canFastSeek);
                } else {
                    boolean testFinished = false;
                    // Picks a random temp name and probes it by opening it read-only: a successful
                    // open means the name is taken and the test is skipped.
                    String filename = "/sdcard/silence" + new Random().nextLong() + ".mp3";
                    File file = new File(filename);
                    boolean nameAvailable = false;
                    try {
                        new RandomAccessFile(file, "r");
                    } catch (Exception e) {
                        nameAvailable = true;
                    }
                    if (!nameAvailable) {
                        Log.i("Ringdroid", "Couldn't find temporary filename");
                    } else {
                        Log.i("Ringdroid", "Writing" + filename);
                        boolean written = false;
                        try {
                            file.createNewFile();
                            try {
                                FileOutputStream out = new FileOutputStream(file);
                                // The test file is the silence frame repeated 80 times.
                                for (int i = 0; i < 80; i++) {
                                    out.write(silenceFrame, 0, silenceFrame.length);
                                }
                                out.close();
                                written = true;
                            } catch (Exception e) {
                                Log.i("Ringdroid", "Couldn't write temp silence file");
                                file.delete();
                            }
                        } catch (Exception e) {
                            Log.i("Ringdroid", "Couldn't output for writing");
                        }
                        if (written) {
                            try {
                                Log.i("Ringdroid", "File written, starting to play");
                                MediaPlayer player = new MediaPlayer();
                                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                FileInputStream in = new FileInputStream(filename);
                                // The player's data source starts 70 frames into the file and
                                // covers 10 frames, so playback begins at a byte offset rather
                                // than at the file's start.
                                player.setDataSource(in.getFD(), silenceFrame.length * 70,
                                        silenceFrame.length * 10);
                                Log.i("Ringdroid", "Preparing");
                                player.prepare();
                                SeekTest.playStartTime = 0L;
                                SeekTest.playEndTime = 0L;
                                player.setOnCompletionListener(new SeekTestCompletionListener());
                                Log.i("Ringdroid", "Starting");
                                player.start();
                                // Polls every 10 ms, at most 300 times or about 3 s, for the
                                // position to move past 0, and stamps the start time when it does.
                                for (int i = 0; i < 300 && SeekTest.playStartTime == 0L; i++) {
                                    if (player.getCurrentPosition() > 0) {
                                        Log.i("Ringdroid", "Started playing after " + (i * 10) + " ms");
                                        SeekTest.playStartTime = System.currentTimeMillis();
                                    }
                                    Thread.sleep(10L);
                                }
                                if (SeekTest.playStartTime != 0L) {
                                    Log.i("Ringdroid", "Sleeping");
                                    // Waits up to another 3 s for SeekTest.playEndTime to become
                                    // nonzero, logging positions meanwhile.
                                    for (int i = 0; i < 300 && SeekTest.playEndTime == 0L; i++) {
                                        Log.i("Ringdroid", "Pos: " + player.getCurrentPosition());
                                        Thread.sleep(10L);
                                    }
                                    Log.i("Ringdroid", "Result: " + SeekTest.playStartTime + ", " + SeekTest.playEndTime);
                                    long after = SeekTest.playEndTime;
                                    long before = SeekTest.playStartTime;
                                    // Fast seek is allowed when the end time comes after the start
                                    // and within 2 s, e.g. start 1000 and end 1260 is 260 ms, so
                                    // it is enabled.
                                    if (after > before && after < before + 2000L) {
                                        Log.i("Ringdroid", "Fast MP3 seek enabled: "
                                                + (after > before ? after - before : -1L));
                                        canFastSeek = true;
                                    } else {
                                        Log.i("Ringdroid", "Fast MP3 seek disabled");
                                    }
                                    // The date and result are stored on this path, on the
                                    // never-started path and in the catch, so a failed run is also
                                    // cached for a week.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("seek_test_date", now);
                                    editor.putBoolean("seek_test_result", canFastSeek);
                                    editor.commit();
                                    try {
                                        file.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    testFinished = true;
                                } else {
                                    try {
                                        file.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("seek_test_date", now);
                                    editor.putBoolean("seek_test_result", canFastSeek);
                                    editor.commit();
                                }
                                player.release();
                                in.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i("Ringdroid", "Couldn't play: " + e.toString());
                                Log.i("Ringdroid", "Fast MP3 seek disabled by default");
                                file.delete();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("seek_test_date", now);
                                editor.putBoolean("seek_test_result", canFastSeek);
                                editor.commit();
                            }
                        }
                    }
                    // Inside the test branch, any run that did not finish leaves fast seek off.
                    if (!testFinished) {
                        canFastSeek = false;
                    }
                }
                // Published for playFrom; the decode thread joins this thread before playback can
                // begin.
                fastSeekEnabled = canFastSeek;
                System.out.println("Seek test done, creating media player.");
                try {
                    // Prepares a player over the whole source file off the UI thread.
                    MediaPlayer player = new MediaPlayer();
                    player.setDataSource(sourceFile.getAbsolutePath());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();
                    // The prepared player replaces the one created in onCreate only after prepare
                    // succeeds, and the replaced one is released.
                    MediaPlayer replaced = mediaPlayer;
                    mediaPlayer = player;
                    if (replaced != null) {
                        replaced.release();
                    }
                } catch (final IOException ex) {
                    // A read failure is only logged on the UI thread, and the player created in
                    // onCreate stays in place.
                    handler.post(new Runnable() {
                        public void run() {
                            Log.e("ReadError", "Error Reading File");
                        }
                    });
                }
            }
        };
        playerThread.start();

        // Load the sound file in a background thread
        new Thread() {
            // Decodes the file with the progress listener. On a null result it logs an extension
            // message and stops; on success it waits for the player thread, then sets up the
            // waveform on the UI thread or finishes the activity if loading was cancelled.
            public void run() {
                try {
                    soundFile = SoundFile
                            .create(sourceFile.getAbsolutePath(), listener);
                    if (soundFile == null) {
                        progressDialog.dismiss();
                        // Picks a message by extension: "song" has no dot, so no_extension_error
                        // is used; "a.flac" gives bad_extension_error followed by "flac".
                        String name = sourceFile.getName().toLowerCase();
                        String[] components = name.split("\\.");
                        String err;
                        if (components.length < 2) {
                            err = getResources().getString(
                                    R.string.no_extension_error);
                        } else {
                            err = getResources().getString(
                                    R.string.bad_extension_error)
                                    + " " + components[components.length - 1];
                        }
                        final String finalErr = err;
                        handler.post(new Runnable() {
                            public void run() {
                                Log.i("Ringdroid", finalErr);
                            }
                        });
                        return;
                    }
                    // Waits for the player thread so mediaPlayer and fastSeekEnabled are settled
                    // before the UI can start playback.
                    playerThread.join();
                    progressDialog.dismiss();
                    if (loadingActive) {
                        handler.post(new Runnable() {
                            public void run() {
                                // Runs on the UI thread: it attaches the sound, reads maxPosition
                                // for the current zoom level, resets drag and scroll state and
                                // places the markers.
                                waveformView.setSoundFile(soundFile);
                                waveformView
                                        .recomputeHeights(density);
                                maxPosition = waveformView.lengthByZoomLevel[waveformView.zoomLevel];
                                lastStartDisplayed = -1;
                                lastEndDisplayed = -1;
                                dragging = false;
                                scrollOffset = 0;
                                targetOffset = 0;
                                scrollVelocity = 0;
                                startPos = waveformView.secondsToPixels(0);
                                endPos = waveformView.secondsToPixels(maxPosition);
                                // Clamps the end marker so it never starts beyond the waveform's
                                // last pixel.
                                if (endPos > maxPosition) {
                                    endPos = maxPosition;
                                }
                                updateDisplay();

                                if (playAfterLoad) {
                                    playFrom(startPos);
                                }
                            }
                        });
                    } else {
                        MusicListActivity.this.finish();
                    }
                } catch (final Exception e) {
                    // Any failure during loading dismisses the dialog and shows read_error through
                    // showError on the UI thread.
                    progressDialog.dismiss();
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            showError(e, R.string.read_error);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Toggles playback: when already playing it only stops. The end depends on where pos falls:
     * with startPos 100 and endPos 400, pos 50 plays to 100, pos 450 plays to maxPosition and pos
     * 200 plays to 400.
     */
    public void playFrom(int pos) {
        synchronized (this) {
            if (isPlaying) {
                stopPlayback();
                return;
            }

            // mediaPlayer is null after onDestroy, so nothing plays then.
            if (mediaPlayer == null) {
                return;
            }

            try {
                playStartPosition = waveformView.pixelsToMillisecs(pos);
                if (pos < startPos) {
                    playEndPosition = waveformView.pixelsToMillisecs(startPos);
                } else if (pos > endPos) {
                    playEndPosition = waveformView.pixelsToMillisecs(maxPosition);
                } else {
                    playEndPosition = waveformView.pixelsToMillisecs(endPos);
                }
                playOffset = 0;

                // Byte offsets of the frames at the start and end times; a negative value makes
                // the code below skip subset playback.
                int startByte = soundFile.getSeekableFrameOffset(
                        waveformView.secondsToFrames(0.001 * playStartPosition));
                int endByte = soundFile.getSeekableFrameOffset(
                        waveformView.secondsToFrames(0.001 * playEndPosition));

                // Fast path: the player is given only the byte range, so its time 0 is
                // playStartPosition and playOffset records that. If this fails, it reloads the
                // whole file with offset 0.
                if (fastSeekEnabled && startByte >= 0 && endByte >= 0) {
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        FileInputStream subsetInputStream = new FileInputStream(
                                sourceFile.getAbsolutePath());
                        mediaPlayer.setDataSource(subsetInputStream.getFD(),
                                startByte, endByte - startByte);
                        subsetInputStream.close();
                        mediaPlayer.prepare();
                        playOffset = playStartPosition;
                    } catch (Exception e) {
                        System.out.println("Exception trying to play file subset");
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(sourceFile.getAbsolutePath());
                        mediaPlayer.prepare();
                        playOffset = 0;
                    }
                }

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public synchronized void onCompletion(MediaPlayer arg0) {
                        stopPlayback();
                    }
                });

                isPlaying = true;

                // With offset 0 the player holds the whole file and must seek to the start; a
                // subset already begins there.
                if (playOffset == 0) {
                    mediaPlayer.seekTo(playStartPosition);
                }
                mediaPlayer.start();
                // This first frame starts playhead tracking, which waveformDraw continues while
                // isPlaying is true.
                updateDisplay();
                updatePlayButton();
            } catch (Exception e) {
                showError(e, R.string.play_error);
            }
        }
    }

    /**
     * Sets the offset the waveform view scrolls towards, clamped to the valid range.
     */
    public final void setTargetOffset(int offset) {
        // While a finger drags, it owns scrollOffset, so requests are ignored.
        if (dragging) {
            return;
        }

        targetOffset = offset;
        int halfWidth = visibleWidth / 2;
        // With maxPosition 2000 and visibleWidth 600, an offset of 1900 becomes 1700 and -50
        // becomes 0. When maxPosition is below half the width, the result is 0.
        if ((targetOffset + halfWidth) > maxPosition) {
            targetOffset = maxPosition - halfWidth;
        }
        if (targetOffset < 0) {
            targetOffset = 0;
        }
    }

    /**
     * Bounds a marker pixel to 0 through maxPosition.
     */
    public final int clampToRange(int x) {
        if (x < 0) {
            return 0;
        }
        if (x > maxPosition) {
            return maxPosition;
        }
        return x;
    }

    // WaveformListener

    /**
     * After each draw: keeps drawing while the view moves toward targetOffset, plays or flings.
     */
    public void waveformDraw() {
        // The width is refreshed on every draw, so clamps track layout changes.
        visibleWidth = waveformView.getMeasuredWidth();
        if (targetOffset != scrollOffset || isPlaying || scrollVelocity != 0) {
            updateDisplay();
        }
    }

    public void waveformTouchStart(float x) {
        // Records the finger and scroll at touch start and stops any running fling.
        dragging = true;
        touchStart = x;
        touchInitialOffset = scrollOffset;
        scrollVelocity = 0;
        touchStartTime = System.currentTimeMillis();
    }

    /**
     * Drags the waveform, bounded as the fling step bounds it.
     */
    public void waveformTouchMove(float x) {
        // Dragging left raises the offset, e.g. initial offset 300 with the finger moving from 500
        // to 420 gives 380. The outer max keeps it at 0 when the waveform is shorter than half the
        // view.
        scrollOffset = Math.max(0, Math.min(touchInitialOffset + (int) (touchStart - x),
                maxPosition - (visibleWidth / 2)));
        updateDisplay();
    }

    /**
     * Ends a drag; a touch shorter than 300 ms plays from the pixel under the finger.
     */
    public void waveformTouchEnd() {
        dragging = false;
        // The target is set to the current scroll so easing does not pull the view back after
        // release.
        targetOffset = scrollOffset;
        if (System.currentTimeMillis() - touchStartTime < 300) {
            // The tap pixel in waveform terms is the finger x plus the scroll, e.g. x 120 at
            // scroll 800 plays from 920.
            playFrom((int) (touchStart + scrollOffset));
        }
    }

    public void waveformFling(float velocityX) {
        dragging = false;
        targetOffset = scrollOffset;
        // Velocity is negated because a rightward fling must lower the offset; updateDisplay then
        // decays it frame by frame.
        scrollVelocity = (int) -velocityX;
        updateDisplay();
    }

    // MarkerListener

    public void markerTouchStart(MarkerView marker, float x) {
        // Snapshots both markers, so moves are computed from where the drag began.
        dragging = true;
        touchStart = x;
        touchInitialStartPos = startPos;
        touchInitialEndPos = endPos;
    }

    /**
     * Moves the dragged marker by the finger's travel; neither marker crosses the other.
     */
    public void markerTouchMove(MarkerView marker, float x) {
        // For example, startPos 200 dragged by +50 gives 250, but an endPos of 240 caps it at 240.
        // The end marker is likewise held at or above startPos.
        int delta = (int) (x - touchStart);
        if (marker == startMarker) {
            startPos = Math.min(clampToRange(touchInitialStartPos + delta), endPos);
        } else {
            endPos = Math.max(clampToRange(touchInitialEndPos + delta), startPos);
        }
        updateDisplay();
    }

    public void markerTouchEnd(MarkerView marker) {
        // On release, the view eases to center the marker that was moved.
        dragging = false;
        if (marker == startMarker) {
            centerOnStart();
        } else {
            centerOnEnd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // With the "record" sentinel the menu stays empty; otherwise the selection menu is
        // inflated without its clear item. onPostExecute triggers this again once a song is
        // loaded.
        if (!TextUtils.isEmpty(filePath) && filePath.equals("record")) {
            menu.clear();
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_selection, menu);
            menu.removeItem(R.id.menu_clear);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        // Stops a playing player, then releases and drops it, so later playFrom calls return early.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        // Stops the 100 ms refresh loop so it does not touch views after destruction.
        handler.removeCallbacks(updateRunnable);
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            // Space toggles playback from the start marker, since playFrom stops when already
            // playing.
            case KeyEvent.KEYCODE_SPACE:
                playFrom(startPos);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // Forwards pause and resume to the banner when one was created.
            adView.pause();
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Icon and accessibility text follow isPlaying, so callers must set isPlaying before calling
     * this.
     */
    public final void updatePlayButton() {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.pause);
            playButton.setContentDescription(getResources().getText(R.string.stop));
        } else {
            playButton.setImageResource(R.drawable.play);
            playButton.setContentDescription(getResources().getText(R.string.play));
        }
    }

    /**
     * Pauses rather than stops, which leaves the player prepared for the next seekTo and start in
     * playFrom. It passes -1 as the waveform's playback position and is synchronized on the
     * activity.
     */
    public synchronized void stopPlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        waveformView.setPlayback(-1);
        isPlaying = false;
        updatePlayButton();
    }

    // Refreshes the start and end time fields every 100 ms
    public Runnable updateRunnable = new Runnable() {
        public void run() {
            // A field is rewritten only when its position changed since the last write and it does
            // not have focus, so typing is never overwritten.
            if (startPos != lastStartDisplayed && !startText.hasFocus()) {
                startText.setText(formatTime(startPos));
                lastStartDisplayed = startPos;
            }

            if (endPos != lastEndDisplayed && !endText.hasFocus()) {
                endText.setText(formatTime(endPos));
                lastEndDisplayed = endPos;
            }



            // Reposts itself, forming a loop that only onDestroy removes.
            handler.postDelayed(updateRunnable, 100);
        }
    };

    // TextWatchers
    public TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (startText.hasFocus()) {
                try {
                    startPos = waveformView.secondsToPixels(
                            Double.parseDouble(startText.getText().toString()));
                    updateDisplay();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            if (endText.hasFocus()) {
                try {
                    endPos = waveformView.secondsToPixels(
                            Double.parseDouble(endText.getText().toString()));
                    updateDisplay();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    public View.OnClickListener ffwdListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (isPlaying) {
                // Jumps 5 s forward in song time (player time plus playOffset), never past
                // playEndPosition.
                int newPos = mediaPlayer.getCurrentPosition() + playOffset + 5000;
                if (newPos > playEndPosition) {
                    newPos = playEndPosition;
                }
                mediaPlayer.seekTo(newPos - playOffset);
            } else {
                // When not playing, it focuses the end marker and scrolls to it instead.
                endMarker.requestFocus();
                scrollToMarker(endMarker);
            }
        }
    };

    public View.OnClickListener playListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Toggles playback from the start marker.
            playFrom(startPos);
        }
    };

    public View.OnClickListener rewListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (isPlaying) {
                // Jumps 5 s back in song time, never before playStartPosition.
                int newPos = mediaPlayer.getCurrentPosition() + playOffset - 5000;
                if (newPos < playStartPosition) {
                    newPos = playStartPosition;
                }
                mediaPlayer.seekTo(newPos - playOffset);
            } else {
                // When not playing, it focuses the start marker and scrolls to it instead.
                startMarker.requestFocus();
                scrollToMarker(startMarker);
            }
        }
    };
}
