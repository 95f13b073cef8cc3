// Stand-in for the OAID SDK's MdidSdkHelper (a device identifier service). It reaches no vendor
// service: the device's ANDROID_ID stands for the OAID, and a device without one is unsupported.
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
    public static void InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            listener.OnSupport(false, null);
        } else {
            listener.OnSupport(true, () -> id);
        }
    }
}
