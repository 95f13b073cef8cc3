/*
 * Builds the native modules the React Native host exposes to JS. Each call makes new instances
 * that all share the given context, and returns them in a fixed-size list.
 */
package com.valmetix.chat;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.valmetix.chat.rongyunapi.RongCloudIMModule;

import java.util.Arrays;
import java.util.List;

/**
 * Hands the app's native modules to the React Native host.
 */
public class MainPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(
                new MainModule(reactContext),
                new OneKeyLoginModule(reactContext),
                new RongCloudIMModule(reactContext));
    }
}
