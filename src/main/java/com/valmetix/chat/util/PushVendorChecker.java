package com.valmetix.chat.util;

import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tells whether the device comes from a vendor that has its own push channel.
 */
public class PushVendorChecker {

    private static final List<String> PUSH_VENDORS = Arrays.asList("huawei", "honor", "xiaomi", "oppo", "vivo", "meizu");

    public static boolean isVendorMatched() {
        return PUSH_VENDORS.contains(Build.MANUFACTURER.toLowerCase(Locale.ROOT));
    }
}
