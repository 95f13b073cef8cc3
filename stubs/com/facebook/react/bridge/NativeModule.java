// Stand-in for React Native's NativeModule: what JS reaches by getName().
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
