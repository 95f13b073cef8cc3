// Stand-in for React Native's Arguments: makes the maps and arrays that go to JS.
package com.facebook.react.bridge;

import android.os.Bundle;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }

    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = new WritableMap();
        for (String key : bundle.keySet()) {
            map.putString(key, bundle.getString(key));
        }
        return map;
    }
}
