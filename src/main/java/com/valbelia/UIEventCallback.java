package com.valbelia;

import org.json.JSONObject;

/**
 * Events are named by tab; either id or data carries the payload.
 */
interface UIEventCallback {
    void onEvent(String tab, int id);

    void onEventWithData(String tab, JSONObject data);

    String get(String key);
}
