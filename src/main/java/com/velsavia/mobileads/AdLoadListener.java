package com.velsavia.mobileads;

/**
 * Tells a fetch whether it is still the current request. Each fetch takes a timestamp when it is
 * made; a fetch is current unless a newer one has already finished.
 */
public interface AdLoadListener {

    long getCurrentTimestamp();

    boolean isCurrent(long timestamp);

    void markFinished(long timestamp);
}
