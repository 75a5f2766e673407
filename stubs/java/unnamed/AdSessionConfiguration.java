// Stand-in for the IAB Open Measurement SDK (not served by any registry): the members this project calls.
package unnamed;

public final class AdSessionConfiguration {

    private final CreativeType creativeType;
    private final ImpressionType impressionType;
    private final Owner impressionOwner;
    private final Owner mediaEventsOwner;

    private AdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner,
                                   Owner mediaEventsOwner) {
        this.creativeType = creativeType;
        this.impressionType = impressionType;
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner == null ? Owner.NONE : mediaEventsOwner;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType,
                                                                      Owner impressionOwner, Owner mediaEventsOwner,
                                                                      boolean isolateVerificationScripts) {
        if (creativeType == null || impressionType == null || impressionOwner == null || impressionOwner == Owner.NONE) {
            throw new IllegalArgumentException("Creative type, impression type and an impression owner are required");
        }
        // The isolateVerificationScripts argument is dropped, while the OM SDK's configuration
        // keeps it.
        return new AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner);
    }

    public Owner getImpressionOwner() {
        return impressionOwner;
    }
}
