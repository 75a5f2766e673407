/*
 * Converts dips to pixels; +0.5 before the cast rounds positive values.
 */
package unnamed;

import android.content.Context;

public class DisplayUtils {

    public static int dipsToPixels(int dips, Context context) {
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
