// Stand-in for React Native's WritableMap: holds what is put in it and prints as JSON.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a concrete class over a JSONObject here, whereas React Native's WritableMap is an
 * interface that its map classes implement.
 */
public class WritableMap {
    final JSONObject json = new JSONObject();

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putDouble(String key, double value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putMap(String key, WritableMap value) {
        put(key, value == null ? null : value.json);
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
