package pelvarix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AdStatus {
    boolean shouldUpdateAdId();

    @Nullable
    String getAppScope();

    boolean shouldUpdateAppSetId();

    boolean hasAdId();

    boolean hasAppSetId();

    boolean hasAppScope();

    void updateAppScopeAndSetId();

    @Nullable
    String updateGoogleAdId();

    @Nullable
    String getAppSetId();

    /**
     * Unlike the ids above, the ctid and the ad info are declared non-null.
     */
    @NotNull
    String getOrCreateCtid();

    @NotNull
    VponAdInfo getAdInfo();
}
