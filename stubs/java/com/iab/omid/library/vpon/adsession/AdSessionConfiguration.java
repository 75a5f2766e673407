// Stand-in for the IAB Open Measurement SDK (not served by any registry): adsession.AdSessionConfiguration,
// only the members this app calls.
package com.iab.omid.library.vpon.adsession;

public final class AdSessionConfiguration {
    final Owner impressionOwner;
    final Owner mediaEventsOwner;

    private AdSessionConfiguration(Owner impressionOwner, Owner mediaEventsOwner) {
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner;
    }

    /**
     * Creative type, impression type and script isolation are dropped here, though the real SDK
     * keeps them.
     */
    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType,
            ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner,
            boolean isolateVerificationScripts) {
        if (creativeType == null || impressionType == null || impressionOwner == null || impressionOwner == Owner.NONE) {
            throw new IllegalArgumentException("Impression owner is none");
        }
        return new AdSessionConfiguration(impressionOwner, mediaEventsOwner == null ? Owner.NONE : mediaEventsOwner);
    }
}
