/*
 * Carries a numeric error code next to the message and serializes both into the JSON object that
 * JavaScript receives as the error result.
 */
package io.evvanix.plugins.inappupdater.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error that is sent to JavaScript as {"code": code, "message": message}.
 */
public class InAppUpdaterException extends Exception {

    private final int code;

    public InAppUpdaterException(int code, String message) {
        super(message);
        this.code = code;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
