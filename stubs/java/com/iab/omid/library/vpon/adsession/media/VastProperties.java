// Stand-in for the IAB Open Measurement SDK (not served by any registry): adsession.media.VastProperties,
// only the members this app calls.
package com.iab.omid.library.vpon.adsession.media;

public final class VastProperties {
    final boolean autoPlay;
    final Position position;

    private VastProperties(boolean autoPlay, Position position) {
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean autoPlay, Position position) {
        if (position == null) throw new IllegalArgumentException("Position is null");
        return new VastProperties(autoPlay, position);
    }
}
