// Stand-in for the Google Places web API calls the app makes from location.SelectLocationActivity
// (place autocomplete and place details, JSON replies), served by BackendServer under /maps/api/place/.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class Places {

    /** The places the stand-in knows: place id, description, name, latitude, longitude. */
    private static final Object[][] PLACES = {
            {"p-springfield", "Springfield, IL, United States", "Springfield", 39.7817, -89.6501},
            {"p-shelbyville", "Shelbyville, IL, United States", "Shelbyville", 39.4064, -88.7901},
            {"p-springdale", "Springdale, AR, United States", "Springdale", 36.1867, -94.1288},
            {"p-chicago", "Chicago, IL, United States", "Chicago", 41.8781, -87.6298},
    };

    /** Answers GET /maps/api/place/autocomplete/json?input=.. and /details/json?placeid=..; 404 for other paths. */
    JsonElement route(String path, String query) {
        Map<String, String> q = params(query);
        JsonObject out = new JsonObject();
        if (path.equals("/maps/api/place/autocomplete/json")) {
            // A missing or empty input gives ZERO_RESULTS, where Google answers INVALID_REQUEST;
            // no API key is checked.
            String input = q.containsKey("input") ? q.get("input").toLowerCase(Locale.US) : "";
            JsonArray predictions = new JsonArray();
            for (Object[] p : PLACES) {
                // Only description prefixes among four fixed places match; Google searches far
                // more widely.
                if (!input.isEmpty() && ((String) p[1]).toLowerCase(Locale.US).startsWith(input)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("description", (String) p[1]);
                    o.addProperty("place_id", (String) p[0]);
                    predictions.add(o);
                }
            }
            out.add("predictions", predictions);
            out.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
            return out;
        }
        if (path.equals("/maps/api/place/details/json")) {
            for (Object[] p : PLACES) {
                if (p[0].equals(q.get("placeid"))) {
                    JsonObject location = new JsonObject();
                    location.addProperty("lat", (Double) p[3]);
                    location.addProperty("lng", (Double) p[4]);
                    JsonObject geometry = new JsonObject();
                    geometry.add("location", location);
                    JsonObject result = new JsonObject();
                    // Details carry only name and location.
                    result.addProperty("name", (String) p[2]);
                    result.add("geometry", geometry);
                    out.add("result", result);
                    out.addProperty("status", "OK");
                    return out;
                }
            }
            // An unknown id throws a 404 here; Google replies with a JSON status such as
            // NOT_FOUND.
            throw new ApiError(404, 0, "NOT_FOUND");
        }
        throw new ApiError(404, 0, "No such call: GET " + path);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    m.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return m;
    }
}
