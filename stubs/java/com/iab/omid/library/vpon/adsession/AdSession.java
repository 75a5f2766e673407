// Stand-in for the IAB Open Measurement SDK (not served by any registry): adsession.AdSession,
// only the members this app calls. It keeps the session's state and, in EVENTS, what the sessions
// were sent; nothing is measured or sent on.
package com.iab.omid.library.vpon.adsession;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdSession {
    /** What this process's sessions were sent, oldest first: "registerAdView", "loaded", "impression", "start D V". */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    final AdSessionConfiguration configuration;
    final AdSessionContext context;
    private final String adSessionId = UUID.randomUUID().toString();
    private final List<View> obstructions = new ArrayList<>();
    private WeakReference<View> adView = new WeakReference<>(null);
    boolean started;
    boolean finished;
    AdEvents adEvents;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (configuration == null || context == null) throw new IllegalArgumentException("Configuration and context are required");
        return new AdSession(configuration, context);
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public void registerAdView(View view) {
        if (!finished) {
            adView = new WeakReference<>(view);
            EVENTS.add("registerAdView");
        }
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (finished || view == null || purpose == null) return;
        if (!obstructions.contains(view)) obstructions.add(view);
    }

    public void start() {
        if (!finished) started = true;
    }

    public void finish() {
        if (!started || finished) return;
        finished = true;
        adView.clear();
        obstructions.clear();
    }
}
