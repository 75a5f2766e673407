/*
 * Every field is read on demand from the server's JSON through text, which turns absent keys and
 * JSON null into null. downloadImages has to run before loadMainImage or loadIconImage can show
 * anything; those calls leave the view untouched while the bitmap is null. Tracking is
 * fire-and-forget: recordImpression and handleClick return at once while a GET runs on its own
 * thread.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * One native ad as the server sent it, with its images already downloaded. The impression is
 * tracked once; each click is tracked and opens the click-through URL.
 */
@SuppressWarnings("deprecation")
public class NativeAdData {

    private final Context context;
    private final JSONObject json;
    private Bitmap mainImage;
    private Bitmap iconImage;
    private boolean impressionRecorded;

    NativeAdData(Context context, JSONObject json) {
        // Only the application context is kept, which is why the click intent adds
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.json = json;
    }

    /**
     * Downloads both images; one that can't be read stays null. Runs off the main thread.
     */
    void downloadImages(DefaultHttpClient client) {
        // Both downloads share the caller's client one after the other; the icon is tried even if
        // the main image failed.
        mainImage = download(client, getMainImageUrl());
        iconImage = download(client, getIconImageUrl());
    }

    private static Bitmap download(DefaultHttpClient client, String url) {
        if (url == null) {
            return null;
        }
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            byte[] bytes = EntityUtils.toByteArray(response.getEntity());
            // The body is read before the status is checked, which frees the client's connection
            // for the next request; a non-200 answer or bytes that aren't an image give null.
            return response.getStatusLine().getStatusCode() == 200 ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        } catch (Exception e) {
            AdLog.log("Image download failed: " + url);
            return null;
        }
    }

    private String text(String key) {
        // isNull covers absent keys and JSON null; a non-string value comes back in string form,
        // so 5 gives "5".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public String getTitle() {
        return text("title");
    }

    public String getSponsor() {
        return text("sponsor");
    }

    public String getDesc() {
        return text("desc");
    }

    public String getCallToAction() {
        return text("cta");
    }

    public String getSponsoredByLabel() {
        return text("sponsored_label");
    }

    public String getMainImageUrl() {
        return text("main_image");
    }

    public String getIconImageUrl() {
        return text("icon_image");
    }

    public String getVendorKey() {
        return text("vendor_key");
    }

    public String getVerificationScriptUrl() {
        return text("verification_url");
    }

    public String getVerificationParameters() {
        return text("verification_params");
    }

    public void loadMainImage(ImageView imageView) {
        if (mainImage != null) {
            imageView.setImageBitmap(mainImage);
        }
    }

    public void loadIconImage(ImageView imageView) {
        if (iconImage != null) {
            imageView.setImageBitmap(iconImage);
        }
    }

    /**
     * The ad is shown in this view, which counts as its impression.
     */
    public void bindAdView(View view) {
        recordImpression(view);
    }

    public void recordImpression(View view) {
        if (impressionRecorded) {
            return;
        }
        impressionRecorded = true;
        // The flag is set before tracking, so even without imp_url the impression counts as
        // recorded.
        track(text("imp_url"));
    }

    public void handleClick(View view) {
        // Unlike the impression, the click ping has no once-only guard.
        track(text("click_url"));
        String clickThrough = text("clickthrough_url");
        if (clickThrough == null) {
            return;
        }
        try {
            // A missing handler for the URL is logged, not thrown.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickThrough)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            AdLog.log("No activity to open " + clickThrough);
        }
    }

    private static void track(final String url) {
        if (url == null) {
            return;
        }
        // Each ping has its own thread and client, shut down in finally; the response is never
        // inspected.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DefaultHttpClient client = HttpClientFactory.create();
                try {
                    client.execute(new HttpGet(url));
                } catch (Exception e) {
                    AdLog.log("Tracking failed: " + url);
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
}
