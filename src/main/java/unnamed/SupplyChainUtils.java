/*
 * Builds a string form of a supply-chain JSON object with the header values first and one
 * !-prefixed group per node.
 */
package unnamed;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupplyChainUtils {

    /**
     * This order fixes the comma positions, so every node yields six slots even when fields are
     * missing.
     */
    private static final String[] NODE_FIELDS = {"asi", "sid", "hp", "rid", "name", "domain"};

    /**
     * The SupplyChain object ({"ver","complete","nodes":[...]}) in its string form:
     * "ver,complete!asi,sid,hp,rid,name,domain!..." with each value URL-encoded. Null gives null.
     */
    public static String toSupplyChainString(JSONObject supplyChain) {
        if (supplyChain == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Missing ver gives "1.0" and missing complete gives 0, so {} serializes to "1.0,0".
        builder.append(supplyChain.optString("ver", "1.0")).append(',').append(supplyChain.optInt("complete", 0));
        JSONArray nodes = supplyChain.optJSONArray("nodes");
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            builder.append('!');
            for (int f = 0; f < NODE_FIELDS.length; f++) {
                if (f > 0) {
                    builder.append(',');
                }
                // Absent fields, or an array entry that isn't an object, leave empty slots: a node
                // with only asi "a.com" gives "!a.com,,,,,".
                if (node != null && node.has(NODE_FIELDS[f])) {
                    builder.append(Uri.encode(node.optString(NODE_FIELDS[f])));
                }
            }
        }
        return builder.toString();
    }
}
