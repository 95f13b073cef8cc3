// Stand-in for React Native's ReactApplicationContext: a ReactContext over the application.
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context, DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter) {
        super(context.getApplicationContext(), eventEmitter);
    }
}
