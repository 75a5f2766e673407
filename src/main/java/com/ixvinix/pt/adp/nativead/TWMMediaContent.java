/*
 * Declares the contract for a native ad's media: whether it has video, its controller, playback
 * duration and position, and a main image picked by size.
 */
package com.ixvinix.pt.adp.nativead;

import android.graphics.drawable.Drawable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TWMMediaContent {

    boolean hasVideoContent();

    @Nullable
    TWMVideoController getVideoController();

    int getDuration();

    int getCurrentTime();

    void setMainImageSize(@NotNull ImageSize imageSize);

    @Nullable
    Drawable getMainImage();

    enum ImageSize {
        SMALL,
        BIG
    }
}
