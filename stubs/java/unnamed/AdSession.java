// Stand-in for the IAB Open Measurement SDK (not served by any registry): the members this project calls.
package unnamed;

import android.view.View;

/**
 * A measurement session: started once, then its ad view registered, then finished once.
 */
public class AdSession {

    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private View adView;
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("Configuration and context are required");
        }
        return new AdSession(configuration, context);
    }

    public void start() {
        started = true;
    }

    public void registerAdView(View view) {
        if (!finished) {
            adView = view;
        }
    }

    public void finish() {
        if (!finished) {
            finished = true;
            adView = null;
        }
    }

    public View getAdView() {
        return adView;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    AdSessionConfiguration getConfiguration() {
        return configuration;
    }
}
