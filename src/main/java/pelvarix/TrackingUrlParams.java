package pelvarix;

import android.net.Uri;

import org.jetbrains.annotations.Nullable;

/**
 * Query parameters read from a URL.
 */
public final class TrackingUrlParams {
    @Nullable
    public String eventTag;
    @Nullable
    public String videoTid;
    @Nullable
    public String adId;
    @Nullable
    public String userId;

    /**
     * Each field stays null when its key is missing from the query, or when there is no URL; a
     * repeated key yields its first decoded value.
     */
    public TrackingUrlParams(@Nullable String url) {
        if (url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        this.userId = uri.getQueryParameter("uid");
        this.adId = uri.getQueryParameter("ad");
        this.videoTid = uri.getQueryParameter("vid_tid");
        this.eventTag = uri.getQueryParameter("e");
    }
}
