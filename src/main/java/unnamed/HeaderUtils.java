package unnamed;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HeaderUtils {

    /**
     * The first value of the header, or null when the response or the header is missing.
     */
    public static String extractHeader(HttpResponse response, ResponseHeader header) {
        if (response == null) {
            return null;
        }
        Header value = response.getFirstHeader(header.getKey());
        return value != null ? value.getValue() : null;
    }

    /**
     * The header as a number; missing or not a number gives the fallback.
     */
    public static int extractIntHeader(HttpResponse response, ResponseHeader header, int fallback) {
        String value = extractHeader(response, header);
        try {
            return value != null ? Integer.parseInt(value.trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
