/*
 * Declares the contract between an ad session and its player: PlayerEvents carries playback
 * milestones, progress, volume and state changes in, while the outer methods drive the session and
 * register the views that cover the ad.
 */
package pelvarix;

import android.view.View;

import com.iab.omid.library.vpon.adsession.media.InteractionType;
import com.iab.omid.library.vpon.adsession.media.PlayerState;
import com.evrerio.pojo.VponObstructView;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface AdSessionController {
    /**
     * The interaction and player-state arguments may be null, so implementations must handle a
     * missing value.
     */
    interface PlayerEvents {
        void onInteraction(@Nullable InteractionType interactionType);

        void onBufferStart();

        void onMidpoint();

        void onProgress(long position);

        void onFirstQuartile();

        void onPause();

        void onVolumeChange(float currentVolume, float previousVolume);

        void onStart();

        void onResume();

        void onThirdQuartile();

        void onComplete();

        void onPlayerStateChange(@Nullable PlayerState playerState);
    }

    /**
     * The list itself may be null.
     */
    void addObstructions(@Nullable List<VponObstructView> vponObstructViewList);

    void start();

    boolean isMuted();

    void resume();

    void done();

    boolean isFinished();

    void skip();

    void pause();

    void release();

    void addObstruction(@Nullable View adView);
}
