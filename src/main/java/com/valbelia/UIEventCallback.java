package com.valbelia;

import org.json.JSONObject;

/**
 * Events are named by type; either id or data carries the payload.
 */
interface UIEventCallback {
    void onEvent(String type, int id);

    void onEventWithData(String type, JSONObject data);

    String get(String key);
}
