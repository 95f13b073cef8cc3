// Stand-in for React Native's Promise: a JS promise that native code resolves.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
