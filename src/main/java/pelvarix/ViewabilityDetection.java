/*
 * Immutable value that pairs a polling interval with a number of checks, with equality, hashing
 * and text form all built from both fields.
 */
package pelvarix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ViewabilityDetection {
    public final long interval;
    public final int checkCounts;

    public ViewabilityDetection(long interval, int checkCounts) {
        this.interval = interval;
        this.checkCounts = checkCounts;
    }

    public final int getCheckCounts() {
        return this.checkCounts;
    }

    public final long getInterval() {
        return this.interval;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ViewabilityDetection)) {
            return false;
        } else {
            ViewabilityDetection detection = (ViewabilityDetection) other;
            // Two instances are equal only when both interval and checkCounts match, which keeps
            // equals consistent with hashCode.
            if (this.interval != detection.interval) {
                return false;
            } else {
                return this.checkCounts == detection.checkCounts;
            }
        }
    }

    @Override
    public int hashCode() {
        int intervalHash = Long.hashCode(this.interval);
        // Combines the two field hashes with the usual factor 31; for interval 1000 and
        // checkCounts 3 this gives 1000 * 31 + 3 = 31003.
        return intervalHash * 31 + Integer.hashCode(this.checkCounts);
    }

    @Override
    @NotNull
    public String toString() {
        return "ViewabilityDetection(interval=" + this.interval + ", checkCounts=" + this.checkCounts + ")";
    }
}
