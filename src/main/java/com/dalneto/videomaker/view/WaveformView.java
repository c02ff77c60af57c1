/*
 * Renders one bar per song frame and is driven by the owning screen through public fields that
 * onDraw reads on every pass: offset, the selection bounds and playbackPos. setSoundFile must come
 * before recomputeHeights, which reads the song's gains and sets initialized; until then onDraw
 * paints nothing. The conversion methods turn seconds, pixels and frames into one another using
 * the song's rate. Touches go first to a gesture detector.
 */
package com.dalneto.videomaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.videomaker.core.audio.soundfile.SoundFile;

/**
 * Draws a song's frame gains as a waveform, one frame a pixel at zoom factor 1.0, from offset on,
 * with the selection and the playback cursor; hands touches and flings to the listener.
 */
public class WaveformView extends View {
    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float velocityX);

        void waveformDraw();
    }

    /**
     * zoomLevel indexes both arrays below; with one entry in each, 0 is the only valid level and
     * its factor is 1.0.
     */
    public int zoomLevel;
    public double[] zoomFactorByZoomLevel = {1.0};
    public int[] lengthByZoomLevel = {0};
    public int sampleRate;
    public int samplesPerFrame;
    public int selectionStart;
    public int selectionEnd;
    /**
     * offset is the frame shown in the view's leftmost column, so column i shows frame offset + i.
     */
    public int offset;
    public boolean initialized;

    private SoundFile soundFile;
    private double[] heights;
    public int playbackPos = -1;
    private WaveformListener listener;
    private final GestureDetector gestureDetector;
    private final Paint unselectedPaint = new Paint();
    private final Paint selectedPaint = new Paint();
    private final Paint playbackPaint = new Paint();

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        unselectedPaint.setColor(Color.GRAY);
        selectedPaint.setColor(Color.rgb(0, 150, 136));
        playbackPaint.setColor(Color.BLACK);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                listener.waveformFling(velocityX);
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        sampleRate = soundFile.getSampleRate();
        samplesPerFrame = soundFile.getSamplesPerFrame();
        lengthByZoomLevel[0] = soundFile.getNumFrames();
        zoomLevel = 0;
    }

    /**
     * Scales the frame gains between the song's quietest and loudest frame to heights from 0 to 1
     * of the view's half height; the cursor is density pixels wide.
     */
    public void recomputeHeights(float density) {
        int numFrames = soundFile.getNumFrames();
        int[] gains = soundFile.getFrameGains();
        // Starting at the ends of the 8-bit gain range, min at 255 and max at 0, lets the first
        // frame replace both.
        int min = 255, max = 0;
        for (int i = 0; i < numFrames; i++) {
            min = Math.min(min, gains[i]);
            max = Math.max(max, gains[i]);
        }
        heights = new double[numFrames];
        for (int i = 0; i < numFrames; i++) {
            // Example: gains 100 to 149 give min 100 and max 149, so 149 maps to 1.0 and 124 to
            // 24/49, about 0.49. Math.max(1, …) keeps equal gains from dividing by zero and gives
            // them all height 0.
            heights[i] = (gains[i] - min) / (double) Math.max(1, max - min);
        }
        playbackPaint.setStrokeWidth(density);
        initialized = true;
    }

    /**
     * The pixel of the playback cursor, or -1 for none.
     */
    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    public int secondsToPixels(double seconds) {
        // Multiplies seconds by frames per second and the zoom factor, then rounds half up. For
        // example, 1.5 s at 44100 Hz and 1152 samples is 57.42, and adding 0.5 and truncating
        // gives pixel 57.
        return (int) (zoomFactorByZoomLevel[zoomLevel] * seconds * sampleRate / samplesPerFrame + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        // This is the inverse without rounding, so a pixel converted to seconds and back returns
        // the same pixel.
        return pixels * (double) samplesPerFrame / (sampleRate * zoomFactorByZoomLevel[zoomLevel]);
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (1000 * pixelsToSeconds(pixels) + 0.5);
    }

    public int secondsToFrames(double seconds) {
        // Same as secondsToPixels with the zoom factor left out, so the two agree only at factor
        // 1.0.
        return (int) (seconds * sampleRate / samplesPerFrame + 0.5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (initialized) {
            int center = getMeasuredHeight() / 2;
            for (int i = 0; i < getMeasuredWidth() && offset + i < heights.length; i++) {
                int x = offset + i;
                float half = (float) (heights[x] * center);
                Paint paint = x >= selectionStart && x < selectionEnd ? selectedPaint : unselectedPaint;
                // The bar reaches half its height above and below the middle, plus one pixel, so a
                // zero height still shows a one-pixel line.
                canvas.drawLine(i, center - half, i, center + 1 + half, paint);
                if (x == playbackPos) {
                    canvas.drawLine(i, 0, i, getMeasuredHeight(), playbackPaint);
                }
            }
        }
        if (listener != null) {
            listener.waveformDraw();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A fling consumed here skips the switch, so that gesture's ACTION_UP reaches the listener
        // as waveformFling instead of waveformTouchEnd.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.waveformTouchEnd();
                break;
        }
        return true;
    }
}
