// Stand-in for the IAB Open Measurement SDK (not served by any registry): the members this project calls.
package unnamed;

/**
 * The ad's lifecycle events on a session: loaded and the impression, each once.
 */
public final class AdEvents {

    private final AdSession session;
    private boolean loaded;
    private boolean impression;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        if (session == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new AdEvents(session);
    }

    public void loaded() {
        check();
        if (loaded) {
            throw new IllegalStateException("Loaded event can only be sent once");
        }
        loaded = true;
    }

    public void impressionOccurred() {
        check();
        if (session.getConfiguration().getImpressionOwner() != Owner.NATIVE) {
            throw new IllegalStateException("Impression is not owned by native");
        }
        impression = true;
    }

    private void check() {
        if (!session.isStarted() || session.isFinished()) {
            throw new IllegalStateException("AdSession is not started or already finished");
        }
    }
}
