/*
 * Values passed to the setters are held in fields that each request reads when it is built. loadAd
 * builds the ordered ID list on the calling thread, then a background thread tries the IDs one by
 * one through a single HTTP client and posts one callback, onNativeAdLoaded or onNativeAdFailed,
 * to the main thread. A 200 answer is parsed into NativeAdData and its images are downloaded on
 * that same thread before the listener hears of it.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velsavia.ucx.UcxConfig;
import com.velsavia.ucx.UcxErrorCode;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fetches one native ad: the request is POSTed as JSON to AD_BASE_URL + "native"; when the primary
 * ad unit has no ad, the secondary ad units are asked in their order. The result reaches the
 * listener on the main thread.
 */
@SuppressWarnings("deprecation")
public class NativeAdFetcher {

    public interface Listener {
        void onNativeAdLoaded(NativeAdData nativeAd);

        void onNativeAdFailed(UcxErrorCode errorCode);
    }

    private final Context context;
    private final String adUnitId;
    private final Listener listener;
    private String secondaryAdUnitIds;
    private String usPrivacy;
    /**
     * -1 means GDPR was never set; only another value adds the three gdpr keys to the request.
     */
    private int gdprVersion = -1;
    private String gdprConsent;
    private int gdprSubjectType;
    private String supplyChain;

    public NativeAdFetcher(Context context, String adUnitId, Listener listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /**
     * Ad unit IDs separated by ';'.
     */
    public void setSecondaryAdUnitIds(String secondaryAdUnitIds) {
        this.secondaryAdUnitIds = secondaryAdUnitIds;
    }

    public void setUSPrivacy(String usPrivacy) {
        this.usPrivacy = usPrivacy;
    }

    public void setGDPR(int version, String consent, int subjectType) {
        gdprVersion = version;
        gdprConsent = consent;
        gdprSubjectType = subjectType;
    }

    public void setSupplyChain(String supplyChain) {
        this.supplyChain = supplyChain;
    }

    public void loadAd() {
        final List<String> ids = new ArrayList<>();
        ids.add(adUnitId);
        if (secondaryAdUnitIds != null && !secondaryAdUnitIds.isEmpty()) {
            // Order is kept: "b;c" adds b then c after the primary ID. Empty pieces inside, as in
            // "b;;c", stay in the list and become requests with an empty id.
            ids.addAll(Arrays.asList(secondaryAdUnitIds.split(";")));
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                DefaultHttpClient client = HttpClientFactory.create();
                // NO_FILL is reported when every ID answered without an ad; it becomes
                // SERVER_ERROR only if a request throws.
                UcxErrorCode error = UcxErrorCode.NO_FILL;
                NativeAdData ad = null;
                try {
                    // Stops at the first non-null ad; because the try wraps the whole loop, an
                    // exception also skips the remaining IDs.
                    for (int i = 0; i < ids.size() && ad == null; i++) {
                        ad = fetch(client, ids.get(i));
                    }
                } catch (Exception e) {
                    AdLog.log("Native ad request failed: " + e);
                    error = UcxErrorCode.SERVER_ERROR;
                } finally {
                    // The client is shut down only after fetch has also used it for the image
                    // downloads, so the bitmaps are already in memory.
                    client.getConnectionManager().shutdown();
                }
                // Final copies let the posted Runnable read the outcome.
                final NativeAdData result = ad;
                final UcxErrorCode errorCode = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onNativeAdLoaded(result);
                        } else {
                            listener.onNativeAdFailed(errorCode);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The ad of one ad unit, or null when the server has none for it (any answer but 200).
     */
    private NativeAdData fetch(DefaultHttpClient client, String id) throws Exception {
        JSONObject query = new JSONObject();
        query.put("id", id);
        query.put("app", context.getPackageName());
        // JSONObject.put with a null value removes the key, so unset us_privacy, schain or
        // gdpr_consent are simply absent.
        query.put("us_privacy", usPrivacy);
        if (gdprVersion != -1) {
            query.put("gdpr_pv", gdprVersion);
            query.put("gdpr_consent", gdprConsent);
            query.put("gdpr_subject", gdprSubjectType);
        }
        query.put("schain", supplyChain);
        HttpPost post = new HttpPost(UcxConfig.AD_BASE_URL + "native");
        post.setEntity(new StringEntity(query.toString(), "UTF-8"));
        post.setHeader("Content-type", "application/json");
        HttpResponse response = client.execute(post);
        // The body is read even for a non-200 answer, which frees the connection for the next ID
        // on the same client.
        String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
        if (response.getStatusLine().getStatusCode() != 200) {
            return null;
        }
        // A 200 body that isn't a JSON object throws JSONException, which ends the loop with
        // SERVER_ERROR.
        NativeAdData ad = new NativeAdData(context, new JSONObject(body));
        ad.downloadImages(client);
        return ad;
    }
}
