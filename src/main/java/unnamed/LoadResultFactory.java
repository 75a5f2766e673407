/*
 * Creates a LoadResult by passing the controller and user agent to its constructor.
 */
package unnamed;

import com.velsavia.mobileads.AdController;
import com.velsavia.mobileads.LoadResult;

public class LoadResultFactory {

    public static LoadResult create(AdController controller, String userAgent) {
        return new LoadResult(controller, userAgent);
    }
}
