package com.soltavik.games.api.object;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The games list version named by the server, or by res/raw/default_version_json.
 */
public class Version {

    public String name;

    public Version(JSONObject jsonObject) throws JSONException {
        name = jsonObject.getString("name");
    }
}
