package com.velsavia.mobileads;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches the touches on an ad view and tells its listener when a gesture starts.
 */
public class ViewGestureDetector extends GestureDetector {

    public interface Listener {
        void onStart();
    }

    private Listener listener;

    /**
     * The view and its ad unit are the ones whose touches are passed in.
     */
    public ViewGestureDetector(Context context, View view, AdUnitConfig config) {
        super(context, new GestureDetector.SimpleOnGestureListener());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onStart();
        }
        return super.onTouchEvent(event);
    }
}
