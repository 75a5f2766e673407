/*
 * Maps each ad-server header to its HTTP name; HeaderUtils looks headers up via getKey, so a
 * constant can be renamed without changing which header is read.
 */
package unnamed;

/**
 * The headers of an ad server answer.
 */
public enum ResponseHeader {
    WARMUP("X-Warmup"),
    AD_TYPE("X-Ad-Type"),
    WIDTH("X-Width"),
    HEIGHT("X-Height"),
    CLICK_TRACKING_URL("X-Click-Url"),
    IMPRESSION_URL("X-Imp-Url"),
    FAILOVER_URL("X-Failover-Url"),
    REFRESH_TIME("X-Refresh-Time");

    private final String key;

    ResponseHeader(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
