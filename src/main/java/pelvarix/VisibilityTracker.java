package pelvarix;

import android.graphics.Rect;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface VisibilityTracker {
    /**
     * Only adRect may be null; screen and windowRect are always supplied.
     */
    void onVisibilityChanged(double visibilityPercent, @NotNull Rect screen, @Nullable Rect adRect, @NotNull Rect windowRect);
}
