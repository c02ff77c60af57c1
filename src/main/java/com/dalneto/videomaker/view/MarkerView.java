/*
 * Turns touches into drag callbacks on the listener: down, move and up become start, move and end.
 * The listener is used without a null check, so setListener must run before the first touch
 * reaches the view.
 */
package com.dalneto.videomaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The start or end marker over the waveform; it hands its drags to the listener in screen x.
 */
public class MarkerView extends ImageView {
    public interface MarkerListener {
        void markerTouchStart(MarkerView marker, float x);

        void markerTouchMove(MarkerView marker, float x);

        void markerTouchEnd(MarkerView marker);
    }

    private MarkerListener listener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Other actions, such as ACTION_CANCEL, reach no callback but are still consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw x does not depend on where the marker sits, and the marker's own position
                // changes as it is dragged.
                listener.markerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.markerTouchMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                listener.markerTouchEnd(this);
                break;
        }
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view.
        return true;
    }
}
