/*
 * Fetches one ad off the main thread. doInBackground turns the request URL's query into a JSON
 * body, POSTs it, and screens the reply by status code and headers, recording a failure reason or
 * exception in fields instead of throwing. onPostExecute or onCancelled then runs on the main
 * thread, reads those fields, and reports to the ad controller and the load listener. The
 * listener's timestamp check decides whether the result is stale and so ignored. The HTTP client
 * is shut down after its one request, and reset clears the listener afterward.
 */
package com.velsavia.mobileads;

import android.os.AsyncTask;

import com.velsavia.ucx.UcxErrorCode;

import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import unnamed.AdLog;
import unnamed.HeaderUtils;
import unnamed.HttpClientFactory;
import unnamed.ResponseHeader;

public class AdFetchTask extends AsyncTask<String, Void, AdResponse> {

    private AdLoadListener listener;
    private AdController adViewController;
    private HttpClient httpClient;
    private String userAgent;

    /**
     * Taken from the listener at construction; the listener later checks it to tell whether a
     * newer load has superseded this one.
     */
    private long requestTimestamp;
    /**
     * Set by the checks in the background path and read in onPostExecute to choose the error code.
     * It stays NOT_SET when the request fails without a classified reason, which maps to
     * UNSPECIFIED.
     */
    private LoadResult.FetchStatus failureReason;
    private Exception lastException;

    public AdFetchTask(AdLoadListener listener, AdController adController, String userAgentString, int timeout) {
        this.listener = listener;
        this.adViewController = adController;
        this.httpClient = HttpClientFactory.create(timeout);
        this.userAgent = userAgentString;

        this.requestTimestamp = this.listener.getCurrentTimestamp();
        this.failureReason = LoadResult.FetchStatus.NOT_SET;
    }

    @SuppressWarnings("deprecation")
    private AdResponse fetchAd(String url) {
        HttpResponse httpResponse = null;
        AdResponse adResponse = null;

        try {
            // A query such as ?a=1&b=2 becomes the body {"a":"1","b":"2"}, posted to the part of
            // the URL before '?'. A repeated key keeps its last value because put overwrites. A
            // URL with no '?' makes indexOf return -1 and substring throw; the catch stores that
            // in lastException, so the task ends with a null response.
            List<NameValuePair> pairs = URLEncodedUtils.parse(new URI(url), "UTF-8");
            int queryStart = url.indexOf('?');
            String urlWithoutQuery = url.substring(0, queryStart);
            HttpPost httpPost = new HttpPost(urlWithoutQuery);
            JSONObject jsonObject = new JSONObject();
            for (NameValuePair o : pairs) {
                jsonObject.put(o.getName(), o.getValue());
            }
            StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

            httpPost.setEntity(entity);
            httpPost.setHeader("User-Agent", userAgent);
            httpPost.setHeader("Content-type", "application/json");

            // Checked after the request is built but before any network I/O, so a cancelled task
            // or a destroyed controller sends no request.
            if (!canLoad()) return null;

            httpResponse = httpClient.execute(httpPost);

            if (!checkStatusCode(httpResponse)) {
                AdLog.log("Status code=" + httpResponse.getStatusLine().getStatusCode());
                return null;
            }

            // The controller sees the reply before the warm-up and clear checks, so it gets it
            // even when the reply yields no ad.
            adViewController.handleResponse(httpResponse);

            if (!isResponseValid(httpResponse)) return null;
            adResponse = AdResponse.create(httpResponse, adViewController);
        } catch (Exception e) {
            lastException = e;
        } finally {
            // Runs on every path, including early returns and exceptions, so the client cannot be
            // used for a second request.
            shutdownClient();
        }

        return adResponse;
    }

    /**
     * Reached only after a status of 400 or above. For example, a refresh of 300000 becomes
     * 450000, while 500000 becomes 750000 and is then held at 600000.
     */
    private void increaseBackoff() {
        if (adViewController == null) return;

        // grow the delay by half, capped at 600000
        int nextBackoffMillis = (int) (adViewController.getRefreshRate() * 1.5);

        if (nextBackoffMillis > 600000) {
            nextBackoffMillis = 600000;
        }

        adViewController.setRefreshTimeMillis(nextBackoffMillis);
    }

    /**
     * Either header condition counts as no fill rather than a server error.
     */
    private boolean isResponseValid(HttpResponse response) {
        String warmup = HeaderUtils.extractHeader(response, ResponseHeader.WARMUP);
        if ("1".equals(warmup)) {
            AdLog.log("Ad Unit (" + adViewController.getAdUnitId() + ") is still warming up. Please try again in a few minutes.");
            failureReason = LoadResult.FetchStatus.AD_WARMING_UP;
            return false;
        }

        String adType = HeaderUtils.extractHeader(response, ResponseHeader.AD_TYPE);
        if ("clear".equals(adType)) {
            AdLog.log("No ads found for adunit (" + adViewController.getAdUnitId() + ").");
            failureReason = LoadResult.FetchStatus.CLEAR_AD_TYPE;
            return false;
        }

        return true;
    }

    @Override
    protected AdResponse doInBackground(String... params) {
        return fetchAd(params[0]);
    }

    private void reset() {
        listener = null;
        lastException = null;
        failureReason = LoadResult.FetchStatus.NOT_SET;
    }

    @Override
    protected void onPostExecute(AdResponse response) {
        boolean shouldEndLoadTracking = true;

        // A stale result skips markFinished, since a newer request owns the load tracking.
        if (!isResponseCurrent()) {
            shouldEndLoadTracking = false;
            AdLog.log("Ad response is stale.");
        } else if (adViewController == null || adViewController.isDestroyed()) {
            // With no live controller, a fetched response is released without being delivered.
            if (response != null) {
                response.release();
            }
        } else if (response == null) {
            if (lastException != null) {
                AdLog.log("Exception caught while loading ad: " + lastException);
            }

            UcxErrorCode errorCode;
            // Example: a 503 reply sets INVALID_SERVER_RESPONSE_BACKOFF, which gives SERVER_ERROR
            // here and a longer refresh below; a 204 reply gives SERVER_ERROR with no backoff.
            switch (failureReason) {
                case CLEAR_AD_TYPE:
                case AD_WARMING_UP:
                    errorCode = UcxErrorCode.NO_FILL;
                    break;
                case INVALID_SERVER_RESPONSE_BACKOFF:
                case INVALID_SERVER_RESPONSE_NOBACKOFF:
                    errorCode = UcxErrorCode.SERVER_ERROR;
                    break;
                case FETCH_CANCELLED:
                    errorCode = UcxErrorCode.CANCELLED;
                    break;
                default:
                    errorCode = UcxErrorCode.UNSPECIFIED;
            }

            adViewController.onAdFailed(errorCode);

            if (failureReason == LoadResult.FetchStatus.INVALID_SERVER_RESPONSE_BACKOFF) {
                increaseBackoff();
                failureReason = LoadResult.FetchStatus.NOT_SET;
            }
        } else {
            response.deliver();
            response.release();
        }

        if (shouldEndLoadTracking) {
            // listener is non-null here, because isResponseCurrent returns true only when a
            // listener is present.
            listener.markFinished(requestTimestamp);
        }

        // Nulling the listener makes any later isResponseCurrent call report the result as stale.
        reset();
    }

    /**
     * Sorts failures into two groups. A missing response or entity, or a non-200 code below 400
     * such as 204 or 302, fails without backoff; a code of 400 or above asks for backoff.
     */
    private boolean checkStatusCode(HttpResponse response) {
        if (response == null || response.getEntity() == null) {
            String errorString = "Server returned null response.";
            AdLog.log(errorString);
            failureReason = LoadResult.FetchStatus.INVALID_SERVER_RESPONSE_NOBACKOFF;
            return false;
        }

        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode >= 400) {
            AdLog.log("Server error: returned HTTP status code " +
                    Integer.toString(statusCode) + ". Please try again.");
            failureReason = LoadResult.FetchStatus.INVALID_SERVER_RESPONSE_BACKOFF;
            return false;
        } else if (statusCode != HttpStatus.SC_OK) {
            String errorString = "Server returned invalid response: HTTP status code " +
                    Integer.toString(statusCode) + ".";
            AdLog.log(errorString);
            failureReason = LoadResult.FetchStatus.INVALID_SERVER_RESPONSE_NOBACKOFF;
            return false;
        }

        return true;
    }

    private boolean isResponseCurrent() {
        boolean isResponseCurrent;

        if (listener == null) {
            isResponseCurrent = false;
        } else {
            isResponseCurrent = listener.isCurrent(requestTimestamp);
        }

        return isResponseCurrent;
    }

    private boolean canLoad() {
        if (isCancelled()) {
            failureReason = LoadResult.FetchStatus.FETCH_CANCELLED;
            return false;
        }
        // This case sets no failure reason; if the result is still current, onPostExecute then
        // takes its destroyed-controller branch.
        if (adViewController == null || adViewController.isDestroyed()) {
            AdLog.log("Error loading ad: AdViewController has already been GCed or destroyed.");
            return false;
        }
        return true;
    }

    private void shutdownClient() {
        if (httpClient != null) {
            ClientConnectionManager connectionManager = httpClient.getConnectionManager();
            if (connectionManager != null) {
                connectionManager.shutdown();
            }
            httpClient = null;
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled, so no error
     * reaches the controller; the load is still marked finished when the result is current.
     */
    @Override
    protected void onCancelled() {
        if (!isResponseCurrent()) {
            AdLog.log("Ad response is stale.");
        } else {
            AdLog.log("Ad loading was cancelled.");

            if (lastException != null) {
                AdLog.log("Exception caught while loading ad: " + lastException);
            }

            listener.markFinished(requestTimestamp);
        }
        reset();
    }
}
