package pelvarix;

import android.graphics.Rect;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface VisibilityTracker {
    /**
     * Only obstructionRect may be null; visibleRect and adRect are always supplied.
     */
    void onVisibilityChanged(double visibilityPercent, @NotNull Rect visibleRect, @Nullable Rect obstructionRect, @NotNull Rect adRect);
}
