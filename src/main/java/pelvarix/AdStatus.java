package pelvarix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AdStatus {
    boolean isReady();

    @Nullable
    String getErrorMessage();

    boolean isClicked();

    boolean isVisible();

    boolean isExpired();

    boolean isPlaying();

    void refresh();

    @Nullable
    String getTitle();

    @Nullable
    String getDescription();

    /**
     * Unlike title and description, action and state are declared non-null.
     */
    @NotNull
    String getAction();

    @NotNull
    VponAdInfo getState();
}
