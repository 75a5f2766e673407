package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The device's advertising ID and its limit-ad-tracking flag, read off the main thread.
 */
public class ClientIdentifier {

    private static volatile String advertisingId;
    private static volatile boolean limitAdTracking;

    public interface FetchListener {
        void onFetched();
    }

    /**
     * Starts a first read so the ID is at hand for the first request.
     */
    public static void initialize(Context context) {
        fetch(context, null);
    }

    /**
     * Reads the ID on a background thread, then calls the listener on the main thread. When Google
     * Play services can't tell, the last known ID is kept.
     */
    public static void fetch(Context context, final FetchListener listener) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    advertisingId = info.getId();
                    limitAdTracking = info.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    UcxLog.debug("Advertising ID not available: " + e);
                }
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetched();
                        }
                    });
                }
            }
        }).start();
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static boolean isLimitAdTracking() {
        return limitAdTracking;
    }
}
