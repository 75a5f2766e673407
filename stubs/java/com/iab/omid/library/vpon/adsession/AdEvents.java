// Stand-in for the IAB Open Measurement SDK (not served by any registry): adsession.AdEvents,
// only the members this app calls, with the SDK's rules on when each may be sent.
package com.iab.omid.library.vpon.adsession;

import com.iab.omid.library.vpon.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession session;
    private boolean loaded;
    private boolean impression;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        if (session == null) throw new IllegalArgumentException("AdSession is null");
        if (session.adEvents != null) throw new IllegalStateException("AdEvents already exists for AdSession");
        session.adEvents = new AdEvents(session);
        return session.adEvents;
    }

    /**
     * Both loaded overloads only add "loaded" to AdSession.EVENTS and ignore the VAST properties;
     * the real SDK sends the event on to the session's measurement scripts.
     */
    public void loaded() {
        markLoaded();
    }

    public void loaded(VastProperties vastProperties) {
        if (vastProperties == null) throw new IllegalArgumentException("VastProperties is null");
        markLoaded();
    }

    public void impressionOccurred() {
        if (!session.started || session.finished) throw new IllegalStateException("AdSession is not started");
        if (impression) throw new IllegalStateException("Impression event can only be sent once");
        impression = true;
        AdSession.EVENTS.add("impression");
    }

    private void markLoaded() {
        if (session.finished) throw new IllegalStateException("AdSession is finished");
        if (loaded) throw new IllegalStateException("Loaded event can only be sent once");
        loaded = true;
        AdSession.EVENTS.add("loaded");
    }
}
