package com.ixvinix.pt.adp.view;

/**
 * Request passed to {@link TWMAd#loadAd}; its error codes are what a failed load reports.
 */
public class TWMAdRequest {

    /**
     * Reason given to {@link TWMAdViewListener#onFailedToReceiveAd}.
     */
    public enum ErrorCode {
    }
}
