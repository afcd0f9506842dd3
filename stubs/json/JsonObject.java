/*
 * Stand-in for the image store SDK's JSON object (the SDK is served by no registry here): hands on to org.json.
 */
package json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject {
    final JSONObject json;

    public JsonObject() {
        json = new JSONObject();
    }

    public JsonObject(String text) throws JsonException {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject put(String name, Object value) throws JsonException {
        try {
            json.put(name, value);
            return this;
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public String getString(String name) throws JsonException {
        try {
            return json.getString(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }
}
