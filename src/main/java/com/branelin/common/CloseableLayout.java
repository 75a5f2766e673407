/*
 * Holds one content view under a fixed close button in the top right corner. A tap on the button
 * calls the listener given to setOnCloseListener, and does nothing while no listener is set.
 */
package com.branelin.common;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * A full-screen frame for an expanded ad, with a close button in its top right corner.
 */
public class CloseableLayout extends FrameLayout {

    public interface OnCloseListener {
        void onClose();
    }

    private OnCloseListener onCloseListener;

    public CloseableLayout(Context context) {
        super(context);
        // The button is 50 density-independent pixels square, and the cast drops any fraction: at
        // density 2.625 the size is 131 pixels.
        final int size = (int) (50 * context.getResources().getDisplayMetrics().density);
        final ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundColor(0);
        closeButton.setOnClickListener(v -> {
            if (onCloseListener != null) {
                onCloseListener.onClose();
            }
        });
        addView(closeButton, new LayoutParams(size, size, Gravity.TOP | Gravity.END));
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    /**
     * Puts the ad content under the close button.
     */
    public void setContent(View content) {
        // Index 0 draws the content first, so the close button added in the constructor stays on
        // top of it.
        addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
