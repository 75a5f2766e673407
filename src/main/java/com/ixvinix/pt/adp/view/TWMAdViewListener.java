/*
 * Callbacks an ad sends its listener: load success, load failure with an error code, screen shown
 * or dismissed, and leaving the app.
 */
package com.ixvinix.pt.adp.view;

import org.jetbrains.annotations.NotNull;

public interface TWMAdViewListener {
    void onReceiveAd(@NotNull TWMAd ad);

    void onFailedToReceiveAd(@NotNull TWMAd ad, @NotNull TWMAdRequest.ErrorCode errorCode);

    void onPresentScreen(@NotNull TWMAd ad);

    void onDismissScreen(@NotNull TWMAd ad);

    void onLeaveApplication(@NotNull TWMAd ad);
}
