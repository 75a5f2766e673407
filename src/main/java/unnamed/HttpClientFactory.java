/*
 * Builds Apache HTTP clients whose connect and socket timeouts share one value, ten seconds unless
 * a positive timeout is given.
 */
package unnamed;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public class HttpClientFactory {

    private static final int DEFAULT_TIMEOUT_MILLIS = 10000;

    public static DefaultHttpClient create() {
        return create(DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * A client whose connect and read timeouts are the given milliseconds (0 or less: the default).
     */
    public static DefaultHttpClient create(int timeout) {
        // Zero or negative falls back: create(0) and create(-1) both give 10000 ms, while
        // create(500) gives 500 ms.
        int millis = timeout > 0 ? timeout : DEFAULT_TIMEOUT_MILLIS;
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, millis);
        HttpConnectionParams.setSoTimeout(params, millis);
        return new DefaultHttpClient(params);
    }
}
