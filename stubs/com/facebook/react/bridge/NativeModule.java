// Stand-in for React Native's NativeModule: what JS reaches by getName(), and invalidate(), which
// the host calls when it discards the module.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    default void invalidate() {
    }
}
