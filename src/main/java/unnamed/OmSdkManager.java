/*
 * init runs the activation steps only while Omid reports inactive, and is synchronized so
 * concurrent callers can't both activate; the listener is called on every call, on the caller's
 * thread, whether or not work was done.
 */
package unnamed;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Activates Open Measurement once per process and holds what native sessions need: the partner,
 * the OM JavaScript (the app's asset omsdk-v1.js, empty without it) and the reference data.
 */
public class OmSdkManager {

    private static final String PARTNER_NAME = "Velsavia";
    private static final String PARTNER_VERSION = "1.0";

    private static Partner partner;
    private static String omidJsScript = "";

    public interface InitListener {
        default void onInitialized() {
        }
    }

    public static synchronized void init(Context context, InitListener listener) {
        if (!Omid.isActive()) {
            Omid.activate(context.getApplicationContext());
            partner = Partner.createPartner(PARTNER_NAME, PARTNER_VERSION);
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // asset as one token; an empty asset leaves "".
            try (InputStream in = context.getAssets().open("omsdk-v1.js");
                 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                omidJsScript = scanner.hasNext() ? scanner.next() : "";
            } catch (Exception e) {
                AdLog.log("No OM script asset; sessions start without it.");
            }
        }
        listener.onInitialized();
    }

    public static boolean isInitialized() {
        // Also requires partner, so this stays false if Omid was already active before init ran.
        return Omid.isActive() && partner != null;
    }

    public static Partner getPartner() {
        return partner;
    }

    public static String getOmidJsScript() {
        return omidJsScript;
    }

    public static String getCustomReferenceData() {
        return "";
    }
}
