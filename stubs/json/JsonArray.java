/*
 * Stand-in for the image store SDK's JSON array (the SDK is served by no registry here): hands on to org.json.
 */
package json;

import org.json.JSONArray;

public class JsonArray {
    final JSONArray array = new JSONArray();

    public JsonArray put(JsonObject value) {
        array.put(value.json);
        return this;
    }
}
