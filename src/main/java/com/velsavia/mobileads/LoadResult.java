package com.velsavia.mobileads;

import android.os.AsyncTask;

/**
 * Runs the fetches of one controller, one AdFetchTask per URL; a new load cancels the one before.
 * Request timestamps count up with each load.
 */
public class LoadResult implements AdLoadListener {

    private static final int DEFAULT_TIMEOUT_MILLIS = 10000;

    /** Why a fetch ended without an ad response. */
    public enum FetchStatus {
        NOT_SET,
        FETCH_CANCELLED,
        INVALID_SERVER_RESPONSE_BACKOFF,
        INVALID_SERVER_RESPONSE_NOBACKOFF,
        CLEAR_AD_TYPE,
        AD_WARMING_UP
    }

    private AdController controller;
    private final String userAgent;
    private AdFetchTask currentTask;
    private int timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    private long currentTimestamp = -1;
    private long lastFinishedTimestamp = -1;

    public LoadResult(AdController controller, String userAgent) {
        this.controller = controller;
        this.userAgent = userAgent;
    }

    void load(String url) {
        currentTimestamp++;
        cancel();
        currentTask = new AdFetchTask(this, controller, userAgent, timeoutMillis);
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * The request timeout in milliseconds for the following fetches.
     */
    void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    void destroy() {
        cancel();
        controller = null;
    }

    private void cancel() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    @Override
    public long getCurrentTimestamp() {
        return currentTimestamp;
    }

    @Override
    public boolean isCurrent(long timestamp) {
        return timestamp >= lastFinishedTimestamp;
    }

    @Override
    public void markFinished(long timestamp) {
        if (timestamp > lastFinishedTimestamp) {
            lastFinishedTimestamp = timestamp;
        }
    }
}
