package com.valbelia;

import org.json.JSONObject;

/**
 * Events from the local HTTP server and the recorder to the core.
 */
interface CoreEventCallback {
    String onEvent(String cmd, JSONObject json, String tag, String xml);

    void onEvent(String key);

    int getInt(String key);

    String getString(String key);
}
