/*
 * Keeps a list of permission-result listeners and, after the platform's own handling, passes every
 * result to each of them in the order they were added.
 */
package com.valmetix.chat;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one activity. It hands every permission result to the listeners added here.
 */
public class MainActivity extends Activity {

    public interface OnRequestPermissionResultListener {
        void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Only grows: nothing removes a listener, and one added twice is called twice per result.
     */
    private final List<OnRequestPermissionResultListener> permissionResultListeners = new ArrayList<>();

    public void addPermissionResultListener(OnRequestPermissionResultListener listener) {
        permissionResultListeners.add(listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // There is no request-code filter here, so each listener sees every code.
        for (OnRequestPermissionResultListener listener : permissionResultListeners) {
            listener.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }
}
