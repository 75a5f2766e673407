// Stand-in for the IAB Open Measurement SDK (not served by any registry): adsession.media.MediaEvents,
// only the members this app calls. The start event is kept in AdSession.EVENTS; the others are dropped.
package com.iab.omid.library.vpon.adsession.media;

import com.iab.omid.library.vpon.adsession.AdSession;

public final class MediaEvents {
    private MediaEvents() {}

    public static MediaEvents createMediaEvents(AdSession session) {
        if (session == null) throw new IllegalArgumentException("AdSession is null");
        return new MediaEvents();
    }

    public void start(float duration, float mediaPlayerVolume) {
        AdSession.EVENTS.add("start " + duration + " " + mediaPlayerVolume);
    }

    public void firstQuartile() {}

    public void midpoint() {}

    public void thirdQuartile() {}

    public void complete() {}

    public void pause() {}

    public void resume() {}

    public void bufferStart() {}

    public void skipped() {}

    public void volumeChange(float mediaPlayerVolume) {}

    public void playerStateChange(PlayerState playerState) {
        if (playerState == null) throw new IllegalArgumentException("PlayerState is null");
    }

    public void adUserInteraction(InteractionType interactionType) {
        if (interactionType == null) throw new IllegalArgumentException("InteractionType is null");
    }
}
