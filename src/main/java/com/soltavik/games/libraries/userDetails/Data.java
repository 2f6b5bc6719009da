/*
 * Builds a JSON object of the form {"key": key, "value": value}, where the value is a single item
 * or an array copied into a JSONArray.
 */
package com.soltavik.games.libraries.userDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data extends JSONObject {

    private static final String KEY   = "key";
    private static final String VALUE = "value";

    public <T> Data(String key, T value) throws JSONException {
        put(KEY, key);
        put(VALUE, value);
    }

    public <T> Data(String key, T[] values) throws JSONException {
        put(KEY, key);
        JSONArray array = new JSONArray();
        // A null array gives an empty JSONArray under "value" rather than leaving the key out.
        if (values != null) {
            for (T v : values) {
                array.put(v);
            }
        }
        put(VALUE, array);
    }
}
