// Stand-in for React Native's ReactContext: the application context, the host's current activity,
// its lifecycle listeners and the emitter through which native code sends events to JS.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final List<LifecycleEventListener> lifecycleEventListeners = new ArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
    private Activity currentActivity;
    private boolean resumed;

    public ReactContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter) {
        super(base);
        this.eventEmitter = eventEmitter;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** A listener added while the host is resumed hears of that resume at once. */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
        if (resumed) {
            listener.onHostResume();
        }
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        resumed = true;
        for (LifecycleEventListener listener : new ArrayList<>(lifecycleEventListeners)) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        resumed = false;
        for (LifecycleEventListener listener : new ArrayList<>(lifecycleEventListeners)) {
            listener.onHostPause();
        }
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(eventEmitter);
    }
}
