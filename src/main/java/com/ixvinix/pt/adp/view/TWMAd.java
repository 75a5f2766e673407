/*
 * Defines an ad that takes an optional listener, loads from a request, and can stop loading.
 */
package com.ixvinix.pt.adp.view;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TWMAd {
    void setAdListener(@Nullable TWMAdViewListener listener);

    void loadAd(@NotNull TWMAdRequest request);

    void stopLoading();
}
